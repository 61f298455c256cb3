package gov.va.med.cds.ejb;

/**
 * Message driven bean that receives clinical data create messages on a JMS topic.
 * Intended to be deployed in a Weblogic container.
 * 
 */
public class CdsVhimCreateClinicalDataMdb extends AbstractCdsVhimClinicalMdb
{
	private static final long serialVersionUID = 4292943327304402610L;

	/**
	 * Process a clinical create operation.
	 * 
	 * @param vhimPayload - the request to process.
	 * @param templateId - the version of the request template (e.g. CdsRequest400)
	 * @param requestId - the application defined request id.
	 * @return the response to the create operation.
	 */
	protected String doClinicalOperation(String vhimPayload, String templateId, String requestId)
	{
		// This delegates to the synchronous service bean looked up in onEjbCreate. onMessage
		// publishes the returned string as the reply.
		return cdsService.createClinicalData(vhimPayload, templateId, requestId);
	}
}
