package gov.va.med.cds.saml;

/**
 * Holds the SAML assertion of the current thread.
 */
public class SamlAssertionThreadLocal
{
	private static final ThreadLocal<String> ASSERTION = new ThreadLocal<String>();

	/**
	 * Returns the SAML assertion that the current thread holds, null when none.
	 */
	public static String get()
	{
		return ASSERTION.get();
	}
}
