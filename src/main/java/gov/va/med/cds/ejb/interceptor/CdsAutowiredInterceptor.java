package gov.va.med.cds.ejb.interceptor;

import gov.va.med.cds.ejb.ServiceConstantsInterface;

import org.springframework.ejb.interceptor.SpringBeanAutowiringInterceptor;

/**
 * EJB interceptor supporting Spring bean configuration and injection for CDS EJBs. 
 */
public class CdsAutowiredInterceptor extends SpringBeanAutowiringInterceptor
{
	/**
	 * Returns the Spring context bean id for load/unload of the CDS beanfactory.
	 * 
	 * @param target - the object to autowire.
	 */
	@Override
	protected String getBeanFactoryLocatorKey(Object target)
	{
		// The same key is returned for every target, so all EJBs using this interceptor are
		// autowired from one shared bean factory.
		return ServiceConstantsInterface.PRIMARY_CONTEXT_ID;
	}
}
