package com.evnevel.comunication;

import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 
 * Mail 
 * Send messages with attachment
 *
 */
public class Mail extends Authenticator {
	
	private static final String USER = "sender@mailer.example";
    private static final String PASS = "YOUR_SMTP_PASSWORD";
    private static final String FROM = "sender@mailer.example";
    
    
    private static final String PORT = "587";
    private static final String SPORT = "587";

  private static final String HOST = "smtp.mailer.example";
  private static Mail _instance;
  
  private Multipart multipart;
  private Properties properties;
  
  private boolean debuggable = false;
  private boolean auth = true;
  
  
  private Mail() {
	  multipart = new MimeMultipart();
	  properties = createProperties();
	  
      // Registers handlers for the text, multipart and message types in the process-wide default
      // command map. This affects every JavaMail user, not just this class.
      MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
      mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
      mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
      mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
      mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
      mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
      CommandMap.setDefaultCommandMap(mc);
  }

  /**
   * Sends a message from the default account
   * @param subject
   * @param body			Mail content
   * @param attachment
   * @return
   * @throws Exception
   */
  public static boolean send(String subject, String body, String attachment, String... to) throws Exception {
	  
	  // The instance is created on the first send and then reused, so its properties persist across
	  // calls.
	  if(_instance == null){
		  _instance = new Mail();
	  }	 
    
    // Returns false without sending when there are no recipients or when the subject or body is
    // empty. A null subject or body throws instead.
    if(to.length > 0 && !subject.isEmpty() && !body.isEmpty())
    {
      Session session = Session.getInstance(_instance.properties, _instance);

      MimeMessage message = new MimeMessage(session);
      message.setFrom(new InternetAddress(FROM));
      InternetAddress[] toAddresses = new InternetAddress[to.length];

      // To get the array of addresses
      for( int i = 0; i < to.length; i++ ) {
        toAddresses[i] = new InternetAddress(to[i]);
      }
      message.setRecipients(MimeMessage.RecipientType.TO, toAddresses);
      message.setSubject(subject);
      message.setSentDate(new Date());

      // Each mail with an attachment gets a multipart of its own, with only its body and attachment.
      if(attachment != null)
      {      
    	  _instance.multipart = new MimeMultipart();
    	  
	      // Create a multipart message for attachment
    	  BodyPart messageBodyPart = new MimeBodyPart();
	      // Now set the actual message
    	  messageBodyPart.setText(body);
		  _instance.multipart.addBodyPart(messageBodyPart);
	      
	      
	      // Part two is attachment
    	  _instance.addAttachment(attachment);
       
	      // Send the complete message parts
    	  message.setContent(_instance.multipart);
      }
      else
        message.setContent(body, "text/html; charset=utf-8");
      Transport.send(message);

    }
    else return false;

    return true;
  }

  public void addAttachment(String filename) throws Exception {
    BodyPart messageBodyPart = new MimeBodyPart();
    FileDataSource source = new FileDataSource(filename);
    messageBodyPart.setDataHandler(new DataHandler(source));
    // The full path given is used as the attachment's file name.
    messageBodyPart.setFileName(filename);
    multipart.addBodyPart(messageBodyPart);
  }

  @Override
  public PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(USER, PASS);
  }

  /**
   * debuggable and auth are read only here, during construction, so changing them afterwards has
   * no effect.
   */
  private Properties createProperties() {
    Properties props = new Properties();
    props.put("mail.smtp.host", HOST);
    
    if(debuggable) {
      props.put("mail.debug", "true");
    }

    if(auth) {
      props.put("mail.smtp.auth", "true");
    }

    props.put("mail.smtp.port", PORT);
    props.put("mail.smtp.ssl.enable", "false");
    // The session is moved to TLS (STARTTLS) before the login whenever the server offers it.
    props.put("mail.smtp.starttls.enable", "true");
    props.put("mail.smtp.socketFactory.port", SPORT);
    props.put("mail.smtp.socketFactory.class", "javax.net.SocketFactory");
    props.put("mail.smtp.socketFactory.fallback", "false");

    return props;
  }
}
