package gov.va.med.cds.util;

/**
 * Builds log lines for CDS components.
 */
public class LogMessageUtil
{
	/**
	 * Makes one log line of the context, request id, application name and message.
	 */
	public static String buildMessage(String aContext, String aRequestId, String anAppName, String aMessage)
	{
		return String.format("context=%s requestId=%s app=%s: %s", aContext, aRequestId, anAppName, aMessage);
	}
}
