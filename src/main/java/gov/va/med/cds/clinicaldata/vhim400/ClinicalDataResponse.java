package gov.va.med.cds.clinicaldata.vhim400;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds clinicalData response documents.
 */
public class ClinicalDataResponse implements ClinicalDataResponseInterface
{
	/**
	 * Builds a clinicalData root holding the templateId and requestId elements.
	 */
	public Document buildEmptyClinicalDocument(String templateId, String requestId)
	{
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("clinicalData");
		root.addElement("templateId").setText(templateId);
		root.addElement("requestId").setText(requestId);
		return document;
	}
}
