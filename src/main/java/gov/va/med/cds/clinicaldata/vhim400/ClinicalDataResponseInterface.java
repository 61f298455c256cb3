package gov.va.med.cds.clinicaldata.vhim400;

import org.dom4j.Document;

/**
 * Builds clinical data response documents.
 */
public interface ClinicalDataResponseInterface
{
	/**
	 * Builds a clinical document with no data for the template and request.
	 */
	Document buildEmptyClinicalDocument(String templateId, String requestId);
}
