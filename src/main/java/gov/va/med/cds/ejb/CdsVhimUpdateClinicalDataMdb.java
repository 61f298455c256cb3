package gov.va.med.cds.ejb;

/**
 * Message driven bean that receives clinical data update messages on a JMS topic.
 * Intended to be deployed in a Weblogic container.
 * 
 */
public class CdsVhimUpdateClinicalDataMdb extends AbstractCdsVhimClinicalMdb
{
	private static final long serialVersionUID = -6678148711876914044L;

	/**
	 * Process a clinical update operation.
	 * 
	 * @param vhimPayload - the request to process.
	 * @param templateId - the version of the request template (e.g. CdsRequest400)
	 * @param requestId - the application defined request id.
	 * @return the response to the update operation.
	 */
	protected String doClinicalOperation(String vhimPayload, String templateId, String requestId)
	{
		// This delegates to the synchronous service bean looked up in onEjbCreate. onMessage
		// publishes the returned string as the reply.
		return cdsService.updateClinicalData(vhimPayload, templateId, requestId);
	}
}
