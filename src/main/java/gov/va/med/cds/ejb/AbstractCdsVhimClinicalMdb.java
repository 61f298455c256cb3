package gov.va.med.cds.ejb;

import gov.va.med.cds.audit.VhimRequestAuditLoggerInterface;
import gov.va.med.cds.client.ClinicalDataServiceInterface;
import gov.va.med.cds.clinicaldata.vhim400.ClinicalDataResponseInterface;
import gov.va.med.cds.exception.ErrorCodeEnum;
import gov.va.med.cds.exception.RuntimeMDBOnMessageException;
import gov.va.med.cds.response.util.ResponseErrorSectionExtractor;
import gov.va.med.cds.saml.SamlAssertionThreadLocal;
import gov.va.med.cds.util.LogMessageUtil;

import java.nio.charset.Charset;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jndi.JndiTemplate;

/**
 * Message driven bean that receives create and update clinical data messages on a JMS topic.
 * Intended to be deployed in a Weblogic container.
 * 
 */
public abstract class AbstractCdsVhimClinicalMdb implements MessageListener
{
	/**
	 * getClass() is the runtime subclass, so each concrete MDB logs under its own class name.
	 */
	protected final Log logger = LogFactory.getLog(getClass());
	
	private static String TEMPLATE_ID = "TEMPLATE_ID";
	private static String REQUEST_ID = "REQUEST_ID";
	
	private static String NO_REQUEST_ID_PROVIDED = "NO_REQUEST_ID";
	
	private JndiTemplate jndiTemplate = new JndiTemplate();

	// environment entry
	private Boolean persistOriginalMessage;

	protected ClinicalDataServiceInterface cdsService;
	private ResponseErrorSectionExtractor responseErrorSectionExtractor;
	private VhimRequestAuditLoggerInterface vhimRequestAuditLogger;
	private JmsTemplate responseJmsTemplate;
	private String cdsAppName;
	private ClinicalDataResponseInterface clinicalDataResponse;
	private BeanFactory beanFactory;
	
	
    /** 
     * Called by the container before dispatching messages to the MDB. Loads the Spring context,
     * reads the persist original message setting from the environment and looks up the beans
     * used by the MDB.
     */
	@PostConstruct
	protected void onEjbCreate() 
	{ 		
		try
		{
			// The context is built once per bean instance. If any step in this block throws, the
			// later assignments are skipped and those fields stay null unless a setter fills them.
			beanFactory = new ClassPathXmlApplicationContext("classpath:gov/va/med/cds/ejb/config/weblogicApplicationContext.xml");			
		
			// retrieve configuration properties from the JNDI environment context
			persistOriginalMessage = (Boolean) safeGetEnvironmentEntry("ejb/vhim400/defaultPersistOriginalMessage", Boolean.class, Boolean.TRUE);
			
			// These names must match bean ids in weblogicApplicationContext.xml.
			vhimRequestAuditLogger = (VhimRequestAuditLoggerInterface) beanFactory.getBean("vhimRequestAuditLogger");
			cdsService = (ClinicalDataServiceInterface) beanFactory.getBean("clinicalDataServiceSynchronous");
			responseErrorSectionExtractor = (ResponseErrorSectionExtractor) beanFactory.getBean("responseErrorSectionExtractor");
			responseJmsTemplate = (JmsTemplate) beanFactory.getBean("responseTopicJmsTemplate");
			clinicalDataResponse = (ClinicalDataResponseInterface) beanFactory.getBean("clinicalDataResponse");
		}
		catch (Exception e) {
			logger.error(String.format("Error initializing CDS VIM MDB. Error Reason: %s", e.getMessage()), e);
		}
	}

	/**
	 * Called by the container before it discards the MDB. Closes the Spring context built by onEjbCreate.
	 */
	@PreDestroy
	protected void onEjbRemove()
	{
		if (beanFactory != null)
		{
			((ClassPathXmlApplicationContext) beanFactory).close();
		}
	}
	
    /**
     * Performs JNDI lookup without throwing a runtime exception in the event of failure. Instead,
     * an error message is logged and a default value is returned.
     * 
     * @param anEntryName - the full JNDI name of the environment entry (e.g. "ejb/vhim400/defaultPersistOriginalMessage").
     * @param anEntryDataType - the data type of the entry (e.g. String.class).
     * @param aDefaultValue - the value to return in the event of failure.
     * 
     * @return if successful, the entry requested; otherwise, the default value provided.
     */
	protected Object safeGetEnvironmentEntry(String anEntryName, @SuppressWarnings("rawtypes") Class anEntryDataType, Object aDefaultValue)
	{
		// Starting with the default means that a failed lookup returns aDefaultValue. Only
		// NamingException is caught; any other exception still propagates.
		Object environmentEntry = aDefaultValue;	
		try
		{
			environmentEntry = jndiTemplate.lookup(anEntryName, anEntryDataType);
		}
		catch (NamingException ne) 
		{
			logger.warn(String.format("Error initializing CDS VIM MDB. Error Reason: %s", ne.getMessage()), ne);
		}
		return environmentEntry;
	}
	
	/**
     * Called by the container when a message is received on the JMS topic.
     * 
     * @param aMessage - the message to process.
     */
	public void onMessage(Message aMessage) 
	{
		// These are declared outside the try so that the catch and finally blocks can read
		// whatever was set before a failure.
		String templateId = null;
		String requestId = null;
		String response = null;
		try
		{
			byte[] messageBytes = null;
			templateId = aMessage.getStringProperty(TEMPLATE_ID);
			requestId  = aMessage.getStringProperty(REQUEST_ID);
			if (aMessage instanceof BytesMessage) 
			{
				BytesMessage bytesMsg = (BytesMessage) aMessage;
				// The whole body is read into one array, so its length must fit in an int.
				int msgLength = (int) bytesMsg.getBodyLength();
				messageBytes = new byte[msgLength];			
				bytesMsg.readBytes(messageBytes);
			}
			else if (aMessage instanceof TextMessage)
			{
				TextMessage textMsg = (TextMessage) aMessage;
				// Text is encoded as UTF-8 so that both branches give bytes that the UTF-8 decode
				// below turns back into the payload. For any other message type, messageBytes
				// stays null, the String constructor below throws, and the catch block handles it.
				messageBytes = textMsg.getText().getBytes(Charset.forName("UTF-8"));
			}
			String vhimPayload = new String(messageBytes, Charset.forName("UTF-8"));
			
			// Unboxing throws if the flag was never set. That exception is handled by the catch
			// block.
			if (persistOriginalMessage) 
			{
				// The audit write happens before the operation, so the request is recorded even
				// when processing fails.
				vhimRequestAuditLogger.auditWriteRequest(templateId, vhimPayload, requestId, SamlAssertionThreadLocal.get()); 
			}
			
			// Response is assigned before the error check. If the check throws, this response is
			// still published by the finally block.
			response = this.doClinicalOperation(vhimPayload, templateId, requestId);
			
			// check for errors in the response
			responseErrorSectionExtractor.checkForErrorsInResponse(response);
		}
		catch (Exception e)
		{
			String msg = "Exception occured while processing CDS write request message.";
			logger.error(LogMessageUtil.buildMessage(null, requestId, cdsAppName, msg), e);
			if (response == null)
			{
				// no response was produced, so build an empty clinical document to publish as the reply
				templateId = templateId != null ? templateId : "CdsResponse400";
				// For example, a message with neither property gets a reply with template
				// "CdsResponse400" and request id "NO_REQUEST_ID".
				requestId = requestId != null ? requestId : NO_REQUEST_ID_PROVIDED;
				response = clinicalDataResponse.buildEmptyClinicalDocument(templateId, requestId).asXML();				
			}
			// The reply is still sent by the finally block before this exception leaves onMessage.
			throw new RuntimeMDBOnMessageException(ErrorCodeEnum.MDB_ON_MESSAGE_JMS_EXCEPTION, e, new String[]{msg});			
		}
		finally 
		{
			try
			{
				// The anonymous MessageCreator below can only read final locals.
				final String responseMessage = response;
				final String responseTemplateId = templateId;
				final String responseRequestId = requestId;
				
				// The incoming JMSReplyTo destination takes precedence over the template's default
				// destination.
				Destination destination = aMessage.getJMSReplyTo();
				if (destination == null)
				{
					destination = responseJmsTemplate.getDefaultDestination();
				}
				// Nothing is sent if doClinicalOperation returned null or if building the empty
				// document threw.
				if (responseMessage != null)
				{
					responseJmsTemplate.send(destination, new MessageCreator() {

						@Override
						public Message createMessage(Session session) throws JMSException {
							Message message = session.createTextMessage(responseMessage);
							// The reply reuses the request's property keys, so receivers can match
							// it to the request.
							message.setStringProperty(TEMPLATE_ID, responseTemplateId);
							message.setStringProperty(REQUEST_ID, responseRequestId);
							return message;
						}				
					});	
				}
			}
			catch (Exception ex2)
			{
				String errMsg = "Failed to publish response message to JMS destination.";
				logger.error(LogMessageUtil.buildMessage(null, requestId, cdsAppName, errMsg), ex2);
				// Throwing from finally replaces any exception already thrown from the catch
				// block.
				throw new RuntimeMDBOnMessageException(ErrorCodeEnum.MDB_ON_MESSAGE_JMS_EXCEPTION, ex2, new String[]{errMsg});			
			}
		}
	}
	
	/**
	 * Perform the clinical operation (create or update) on the message.
	 * 
	 * @param vhimPayload - the message to process.
	 * @param templateId - the template version to process (e.g. CdsRequest400)
	 * @param requestId - the application defined request id.
	 * @return - the create or update clinical operation response.
	 */
	protected abstract String doClinicalOperation(String vhimPayload, String templateId, String requestId);

	// property setters
	public void setPersistOriginalMessage(Boolean aPersistOriginalMessage) {
		persistOriginalMessage = aPersistOriginalMessage;
	}
	public void setCdsService(ClinicalDataServiceInterface aCdsService) {
		cdsService = aCdsService;
	}
	public void setResponseErrorSectionExtractor(ResponseErrorSectionExtractor aResponseErrorSectionExtractor) {
		responseErrorSectionExtractor = aResponseErrorSectionExtractor;
	}
	public void setVhimRequestAuditLogger(VhimRequestAuditLoggerInterface aVhimRequestAuditLogger) {
		vhimRequestAuditLogger = aVhimRequestAuditLogger;
	}

	public void setClinicalDataResponse(ClinicalDataResponseInterface aClinicalDataResponse) {
		clinicalDataResponse = aClinicalDataResponse;
	}
	public void setResponseJmsTemplate(JmsTemplate aResponseJmsTemplate) {
		responseJmsTemplate = aResponseJmsTemplate;
	}
}
