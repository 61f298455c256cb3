package gov.va.med.cds.exception;

/**
 * Error codes carried by CDS exceptions.
 */
public enum ErrorCodeEnum
{
	MDB_ON_MESSAGE_JMS_EXCEPTION
}
