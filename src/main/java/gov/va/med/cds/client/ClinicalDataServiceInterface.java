package gov.va.med.cds.client;

/**
 * Creates and updates clinical data; each call returns the response document as XML.
 */
public interface ClinicalDataServiceInterface
{
	/**
	 * Creates the record that the payload holds.
	 */
	String createClinicalData(String vhimPayload, String templateId, String requestId);

	/**
	 * Replaces the record that the payload names.
	 */
	String updateClinicalData(String vhimPayload, String templateId, String requestId);
}
