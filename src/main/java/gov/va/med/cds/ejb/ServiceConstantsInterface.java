package gov.va.med.cds.ejb;

/**
 * Collection of constants used by the CDS EJBs.
 * 
 */
public interface ServiceConstantsInterface 
{
	/**
	 * Identifies the context ID to load the bean factory.
	 */
	final String PRIMARY_CONTEXT_ID = "gov.va.med.cds.ejb.beanFactory";	
	
	/**
	 * Boolean true/false property specifying if the original VIM message should be persisted or not.
	 * True specifies to persist the message, false - don't persist it.
	 */	
	final String PROP_PERSIST_ORIGINAL = "persistOriginalMessage";	
}
