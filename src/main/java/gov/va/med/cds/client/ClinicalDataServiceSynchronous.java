/*
 * Turns a VHIM payload into a create or an update of one CLINICAL_DATA row, keyed by the text of
 * the payload's first recordIdentifier, and answers with a clinicalData XML document. Both public
 * methods go through write, which starts from the empty document the injected response builder
 * makes and runs one INSERT or UPDATE through the injected JdbcTemplate. When something goes
 * wrong, write adds an errorSection with a single error instead. Both setters must be called
 * before either method is used.
 */
package gov.va.med.cds.client;

import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponseInterface;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stores clinical data records in the table CLINICAL_DATA, each named by the payload's
 * first recordIdentifier. Failures are reported in the response's errorSection.
 */
public class ClinicalDataServiceSynchronous implements ClinicalDataServiceInterface
{
	private JdbcTemplate jdbcTemplate;
	private ClinicalDataResponseInterface clinicalDataResponse;

	/**
	 * Inserts the record; an error when it is already there.
	 */
	public String createClinicalData(String vhimPayload, String templateId, String requestId)
	{
		return write(vhimPayload, templateId, requestId, true);
	}

	/**
	 * Replaces the record; an error when it is not there.
	 */
	public String updateClinicalData(String vhimPayload, String templateId, String requestId)
	{
		return write(vhimPayload, templateId, requestId, false);
	}

	private String write(String vhimPayload, String templateId, String requestId, boolean create)
	{
		Document response = clinicalDataResponse.buildEmptyClinicalDocument(templateId, requestId);
		String error = null;
		try
		{
			// The path matches at any depth, and selectSingleNode takes the first match in
			// document order, so a payload with several identifiers is stored under the first
			// one's text.
			Node recordIdentifier = DocumentHelper.parseText(vhimPayload).selectSingleNode("//recordIdentifier");
			if (recordIdentifier == null)
			{
				error = "The payload has no recordIdentifier.";
			}
			else if (create)
			{
				// An existing RECORD_ID is not checked for first; the failure reaches the
				// DuplicateKeyException handler below.
				jdbcTemplate.update("INSERT INTO CLINICAL_DATA (RECORD_ID, TEMPLATE_ID, PAYLOAD) VALUES (?, ?, ?)",
					recordIdentifier.getText(), templateId, vhimPayload);
			}
			else if (jdbcTemplate.update("UPDATE CLINICAL_DATA SET TEMPLATE_ID = ?, PAYLOAD = ? WHERE RECORD_ID = ?",
				templateId, vhimPayload, recordIdentifier.getText()) == 0)
			{
				error = "Record " + recordIdentifier.getText() + " is not there.";
			}
		}
		catch (DocumentException e)
		{
			error = "The payload is not well-formed XML: " + e.getMessage();
		}
		catch (DuplicateKeyException e)
		{
			error = "The record is already there.";
		}
		// Other exceptions, such as other data access failures, propagate and no response document
		// is returned.
		if (error != null)
		{
			response.getRootElement().addElement("errorSection").addElement("error").setText(error);
		}
		return response.asXML();
	}

	public void setJdbcTemplate(JdbcTemplate aJdbcTemplate)
	{
		jdbcTemplate = aJdbcTemplate;
	}

	public void setClinicalDataResponse(ClinicalDataResponseInterface aClinicalDataResponse)
	{
		clinicalDataResponse = aClinicalDataResponse;
	}
}
