package gov.va.med.cds.audit;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Audits original VHIM requests into the table VHIM_REQUEST_AUDIT.
 */
public class VhimRequestAuditLogger implements VhimRequestAuditLoggerInterface
{
	private JdbcTemplate jdbcTemplate;

	/**
	 * Inserts one audit row for the request.
	 */
	public void auditWriteRequest(String templateId, String vhimPayload, String requestId, String samlAssertion)
	{
		jdbcTemplate.update("INSERT INTO VHIM_REQUEST_AUDIT (TEMPLATE_ID, REQUEST_ID, PAYLOAD, SAML_ASSERTION) VALUES (?, ?, ?, ?)",
			templateId, requestId, vhimPayload, samlAssertion);
	}

	public void setJdbcTemplate(JdbcTemplate aJdbcTemplate)
	{
		jdbcTemplate = aJdbcTemplate;
	}
}
