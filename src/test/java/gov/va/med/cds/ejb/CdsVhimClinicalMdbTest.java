/*
 * Drives the create and update MDBs end to end against an embedded ActiveMQ broker and an
 * in-memory H2 database. Each test sends a request to onMessage, then waits for the reply on the
 * response topic or on JMSReplyTo, and checks the stored row or the audit row. Beyond that, the
 * tests cover a failed start, the removal of the context and autowiring by the interceptor. start
 * must run before any test, because the shared consumer and MDBs are made there.
 */
package gov.va.med.cds.ejb;

import static org.junit.Assert.*;

import gov.va.med.cds.client.ClinicalDataServiceInterface;
import gov.va.med.cds.ejb.interceptor.CdsAutowiredInterceptor;
import gov.va.med.cds.exception.RuntimeMDBOnMessageException;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.interceptor.InvocationContext;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Runs the MDBs with their real Spring context and reads their replies from the broker.
 */
public class CdsVhimClinicalMdbTest
{
	private static Session session;
	private static MessageConsumer responses;
	private static AbstractCdsVhimClinicalMdb createMdb = new CdsVhimCreateClinicalDataMdb();
	private static AbstractCdsVhimClinicalMdb updateMdb = new CdsVhimUpdateClinicalDataMdb();
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so this
	 * template can read the rows the MDBs' own context writes to the database named cds.
	 */
	private static JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:cds;DB_CLOSE_DELAY=-1"));

	@BeforeClass
	public static void start() throws Exception
	{
		// The vm transport starts a non-persistent broker inside this JVM on the first connection.
		javax.jms.Connection connection = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// A topic drops messages that have no live subscriber, so this consumer must exist before
		// the first request is sent.
		responses = session.createConsumer(session.createTopic("CDS.VHIM400.RESPONSE"));
		createMdb.onEjbCreate();
		updateMdb.onEjbCreate();
	}

	/**
	 * The tests expect the reply to echo the TEMPLATE_ID and REQUEST_ID string properties set
	 * here.
	 */
	private static Message text(String aRecordId, String aRequestId) throws Exception
	{
		ActiveMQTextMessage message = new ActiveMQTextMessage();
		message.setText(payload(aRecordId));
		message.setStringProperty("TEMPLATE_ID", "CdsRequest400");
		message.setStringProperty("REQUEST_ID", aRequestId);
		return message;
	}

	private static String payload(String aRecordId)
	{
		return "<clinicalData><patient><recordIdentifier>" + aRecordId + "</recordIdentifier></patient></clinicalData>";
	}

	/**
	 * aFails says whether onMessage must throw RuntimeMDBOnMessageException. Either way, a reply
	 * must arrive within 5000 ms, and it must hold errorSection or NO_REQUEST_ID exactly when
	 * aFails is true.
	 */
	private static TextMessage call(AbstractCdsVhimClinicalMdb anMdb, Message aRequest, boolean aFails, MessageConsumer aConsumer) throws Exception
	{
		try
		{
			anMdb.onMessage(aRequest);
			assertFalse("onMessage should throw", aFails);
		}
		catch (RuntimeMDBOnMessageException e)
		{
			assertTrue(e.toString(), aFails);
		}
		TextMessage reply = (TextMessage) aConsumer.receive(5000);
		assertNotNull(reply);
		assertEquals(aFails, reply.getText().contains("<errorSection>") || reply.getText().contains("NO_REQUEST_ID"));
		return reply;
	}

	/**
	 * queryForObject throws EmptyResultDataAccessException when no row matches, so this also
	 * asserts that the row exists.
	 */
	private static String stored(String aRecordId)
	{
		return jdbc.queryForObject("SELECT PAYLOAD FROM CLINICAL_DATA WHERE RECORD_ID = ?", String.class, aRecordId);
	}

	@Test
	public void createStoresTheRecordOnceAndRefusesItAgain() throws Exception
	{
		TextMessage reply = call(createMdb, text("c1", "req-c1"), false, responses);
		assertEquals("CdsRequest400", reply.getStringProperty("TEMPLATE_ID"));
		assertEquals("req-c1", reply.getStringProperty("REQUEST_ID"));
		assertEquals(payload("c1"), stored("c1"));
		// The same record id under a new request id takes the duplicate-key path.
		call(createMdb, text("c1", "req-c1b"), true, responses);
	}

	@Test
	public void updateReplacesTheRecordAndRefusesAnUnknownOne() throws Exception
	{
		call(createMdb, text("u1", "req-u1"), false, responses);
		// This sends the update as UTF-8 bytes, to check that the MDB reads bytes messages as well
		// as text messages.
		ActiveMQBytesMessage bytes = new ActiveMQBytesMessage();
		String changed = payload("u1").replace("<patient>", "<patient><name>changed</name>");
		bytes.setStringProperty("TEMPLATE_ID", "CdsRequest400");
		bytes.setStringProperty("REQUEST_ID", "req-u2");
		bytes.writeBytes(changed.getBytes("UTF-8"));
		// reset switches the message to read-only mode; without it, reading the body throws
		// MessageNotReadableException.
		bytes.reset();
		call(updateMdb, bytes, false, responses);
		assertEquals(changed, stored("u1"));
		// The record "unknown" was never created, so the UPDATE changes zero rows.
		call(updateMdb, text("unknown", "req-u3"), true, responses);
	}

	@Test
	public void unreadableRequestGetsTheEmptyDocument() throws Exception
	{
		// A map message has no body text and no properties, yet a reply is still expected,
		// carrying CdsResponse400 and NO_REQUEST_ID.
		String reply = call(createMdb, new ActiveMQMapMessage(), true, responses).getText();
		assertTrue(reply, reply.contains("<templateId>CdsResponse400</templateId><requestId>NO_REQUEST_ID</requestId>"));
	}

	@Test
	public void replyGoesToJmsReplyTo() throws Exception
	{
		Message request = text("r1", "req-r1");
		request.setJMSReplyTo(new ActiveMQQueue("CDS.TEST.REPLY"));
		// The consumer argument is made before call runs onMessage, and a queue keeps the reply in
		// any case.
		assertEquals("req-r1", call(createMdb, request, false, session.createConsumer(request.getJMSReplyTo())).getStringProperty("REQUEST_ID"));
	}

	@Test
	public void requestIsAuditedUnlessSwitchedOff() throws Exception
	{
		String count = "SELECT COUNT(*) FROM VHIM_REQUEST_AUDIT WHERE REQUEST_ID = ?";
		// A fresh MDB, so switching persistence off leaves the shared createMdb as it was.
		AbstractCdsVhimClinicalMdb mdb = new CdsVhimCreateClinicalDataMdb();
		mdb.onEjbCreate();
		call(mdb, text("a1", "req-a1"), false, responses);
		assertEquals(1, (int) jdbc.queryForObject(count, Integer.class, "req-a1"));
		mdb.setPersistOriginalMessage(false);
		call(mdb, text("a2", "req-a2"), false, responses);
		assertEquals(0, (int) jdbc.queryForObject(count, Integer.class, "req-a2"));
	}

	@Test
	public void failedStartIsLoggedAndRemoveClosesTheContext() throws Exception
	{
		// An array, so the anonymous handler can keep the last SEVERE record it sees.
		final LogRecord[] severe = new LogRecord[1];
		Logger.getLogger(CdsVhimCreateClinicalDataMdb.class.getName()).addHandler(new Handler()
		{
			public void publish(LogRecord aRecord)
			{
				severe[0] = aRecord.getLevel() == Level.SEVERE ? aRecord : severe[0];
			}
			public void flush() {}
			public void close() {}
		});
		// An unusable URL makes the start fail. onEjbCreate is expected to log the failure rather
		// than throw it, and the finally block restores the default for later MDBs.
		System.setProperty("cds.jdbc.url", "jdbc:none:cds");
		AbstractCdsVhimClinicalMdb failed = new CdsVhimCreateClinicalDataMdb();
		try
		{
			failed.onEjbCreate();
		}
		finally
		{
			System.clearProperty("cds.jdbc.url");
		}
		assertNotNull(severe[0].getThrown());
		// Removing an MDB whose start failed must not throw.
		failed.onEjbRemove();

		AbstractCdsVhimClinicalMdb mdb = new CdsVhimCreateClinicalDataMdb();
		mdb.onEjbCreate();
		// The private beanFactory field is read by reflection, to check that onEjbRemove closes
		// the context.
		Field context = AbstractCdsVhimClinicalMdb.class.getDeclaredField("beanFactory");
		context.setAccessible(true);
		mdb.onEjbRemove();
		assertFalse(((ClassPathXmlApplicationContext) context.get(mdb)).isActive());
	}

	/** An EJB with a member for CdsAutowiredInterceptor to fill. */
	public static class AutowiredEjb
	{
		@Autowired
		ClinicalDataServiceInterface service;
	}

	@Test
	public void interceptorAutowiresFromTheSharedBeanFactory() throws Exception
	{
		final AutowiredEjb ejb = new AutowiredEjb();
		// The proxy answers getTarget with ejb and every other method with null, which is enough
		// for the interceptor to fill the service field.
		new CdsAutowiredInterceptor().autowireBean((InvocationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { InvocationContext.class }, (proxy, method, args) -> "getTarget".equals(method.getName()) ? ejb : null));
		assertNotNull(ejb.service);
	}
}
