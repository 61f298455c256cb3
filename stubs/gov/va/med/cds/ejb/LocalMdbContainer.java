package gov.va.med.cds.ejb;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Stand-in for the WebLogic EJB container: starts an embedded ActiveMQ broker, creates the MDBs,
 * calls onEjbCreate as for @PostConstruct, hands each message of their topics to onMessage and at stop
 * calls onEjbRemove as for @PreDestroy.
 */
public class LocalMdbContainer
{
	/**
	 * Starts the broker and the MDBs, then runs until stopped.
	 */
	public static void main(String[] args) throws Exception
	{
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(System.getProperty("cds.jms.connector", "tcp://localhost:61616"));
		broker.start();

		Connection connection = new ActiveMQConnectionFactory("vm://localhost").createConnection();
		AbstractCdsVhimClinicalMdb createMdb = new CdsVhimCreateClinicalDataMdb();
		AbstractCdsVhimClinicalMdb updateMdb = new CdsVhimUpdateClinicalDataMdb();
		deploy(connection, createMdb, "CDS.VHIM400.CREATE");
		deploy(connection, updateMdb, "CDS.VHIM400.UPDATE");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> { createMdb.onEjbRemove(); updateMdb.onEjbRemove(); }));
		connection.start();
		broker.waitUntilStopped();
	}

	private static void deploy(Connection aConnection, AbstractCdsVhimClinicalMdb anMdb, String aTopic) throws Exception
	{
		anMdb.onEjbCreate();
		Session session = aConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer(session.createTopic(aTopic)).setMessageListener(anMdb);
	}
}
