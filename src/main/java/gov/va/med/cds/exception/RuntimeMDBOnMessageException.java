package gov.va.med.cds.exception;

import java.util.Arrays;

/**
 * Unchecked exception thrown when an MDB fails to process a message.
 */
public class RuntimeMDBOnMessageException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final ErrorCodeEnum errorCode;

	/**
	 * Creates the exception; its message holds the error code and the texts.
	 */
	public RuntimeMDBOnMessageException(ErrorCodeEnum anErrorCode, Throwable aCause, String[] aMessages)
	{
		super(anErrorCode + ": " + Arrays.toString(aMessages), aCause);
		errorCode = anErrorCode;
	}

	/**
	 * Returns the error code.
	 */
	public ErrorCodeEnum getErrorCode()
	{
		return errorCode;
	}
}
