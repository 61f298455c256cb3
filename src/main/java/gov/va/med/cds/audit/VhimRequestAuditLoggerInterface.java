package gov.va.med.cds.audit;

/**
 * Audits original VHIM requests.
 */
public interface VhimRequestAuditLoggerInterface
{
	/**
	 * Records one request.
	 */
	void auditWriteRequest(String templateId, String vhimPayload, String requestId, String samlAssertion);
}
