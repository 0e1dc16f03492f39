/*
 * Entry MIDlet of the client. It loads a key/value properties file when the class loads and shows
 * a splash screen on start. From the splash thread, initApp reads a settings XML, with this object
 * as the parser's handler, that registers handler, source and filter classes with ClientRegistry;
 * it then loads and shows the first screen. getInstance is null until startApp runs and again
 * after shutdown, and getProperty needs it to be set. Start and init failures are turned into
 * ClientExceptions and shown as an error page.
 */
package melreria;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import xml.parser.Attributes;
import xml.parser.XmlHandler;
import xml.parser.XmlParser;

public class Main0
	extends MIDlet 
	implements XmlHandler
	{
		public static final int INDEX_ONE = 1;
		public static final int INDEX_ZERO = 0;
		
		public static final int INDEX_BASE = 
			(Main0.INDEX_ZERO == 0 ? 0 : Main0.INDEX_ONE);
		
		public static final boolean ENABLE_LOG = false;
		public static final boolean ENABLE_TRACE = false;

		public static final String INFO_PATH = "/midc.info.xml";
		
		/**
		 * Entries line up with ClientException's TYPE_ values 0 to 7, so a type number indexes
		 * both this table and ERROR_MESSAGES.
		 */
		public static final String[] ERROR_TYPES = 
			{
				"Bug",
				"XML",
				"IO",
				"Action",
				"Init",
				"Variable",
				"State",
				"Record Store"
			};
		
		public static final String[] ERROR_MESSAGES = 
			{
				"An assertion has failed. This is a probable bug in the client." +
					" Please report this bug to Kestrel Labs with instructions to" +
					" reproduce it.",
				
				"There was a problem in the XML. It might not have been" +
					" well-formed or the schema might be invalid for" +
					" this version of client.",
				
				"Connection failed. This might be due to poor network coverage or" +
					" invalid network settings.",
				
				"Execution of an action failed. This might be due to invalid or" +
					" missing action parameters.",
				
				"Initialization has failed. This might be due to one a failing module" +
					" or invalid XML in settings file.",
				
				"An attempted use of a variable didn't succeed." +
					" This might be due to the variable not being found or" +
					" being of invalid type.",
				
				"The program is in invalid state. This might be caused by" +
					" trying to open a file that has been deleted.",
				
				"Record Store operation failed. This might be" +
					" due to insufficient amount of storage on the device."
			};
		
	  /**
	   * Filled once by the static block from the properties file; getProperty falls back to it.
	   */
	  private final static Hashtable properties = new Hashtable();
	  
	  private static Main0 instance;
	  
	  private static final boolean DEBUG_ENABLED = false;
	  
	  private static void logDebug(String message)
	  	{
	  		if (Main0.DEBUG_ENABLED)
	  			Debug.logMessage(message);
			}
	  
		static
			{
				// Looked up as an absolute resource path; if the file is absent, the table stays
				// empty.
				InputStream stream = 
					(new Object()).getClass().getResourceAsStream(
							"/midc.properties.txt");
				
				if (stream != null)
					{
						StringBuffer buffer = new StringBuffer();
						int ch;
						
						try
							{
								ch = stream.read();
								
								while (ch != -1)
									{
										buffer.setLength(0);
										
										while (
												ch != -1 && 
												ch != ':')
											{
												buffer.append((char) ch);
												ch = stream.read();
											}
										
										// Drops the one character after the colon, where the
										// format expects a separator: "url0: /start.xml" gives key
										// url0 and value /start.xml.
										stream.read();
										
										ch = stream.read();
										
										String key = buffer.toString();
										
										buffer.setLength(0);
										
										// The value runs to the next CR or LF, so it may contain
										// colons.
										while (
												ch != -1 && 
												ch != '\r' && 
												ch != '\n')
											{
												buffer.append((char) ch);
												ch = stream.read();
											}
										
										String value = buffer.toString();
										
										properties.put(key, value);
										
										// Skips any run of line breaks, so CRLF endings and blank
										// lines are tolerated.
										while (
												ch != -1 && 
												(ch == '\r' || 
														 ch == '\n'))
											{
												ch = stream.read();
											}
									}
								
								stream.close();
							}
						catch (IOException e)
							{
								// A failed read closes the stream too.
								try
									{
										stream.close();
									}
								catch (IOException e2)
									{
									}								
							}
					}
			
				instance = null;
			}
		
		public void destroyApp(boolean unconditional)
			{
				shutdown();
			}
						
		void shutdown()
			{
				// Pops every context and clears every registry before the MIDlet reports itself
				// destroyed.
				ClientRegistry.reset();
				
				instance = null;
				
				notifyDestroyed();
			}
		
		protected void pauseApp()
			{
			}
		
		public void startApp()
			{
				try
					{
						// startApp runs again after a pause, and the same instance returns at
						// once, so setup happens only once. instance must be set before the splash
						// starts, because the splash thread calls getInstance().initApp().
						if (instance == this)
							return;
						else
							instance = this;
						
						ClientRegistry.setCurrent(
								new SplashCanvas().setup(
										"/midc.logo.png", 
										"/midc.mark.png", 
										0xFFFFFF, 0x000000));
					}
				catch (IOException e)
					{
						ClientRegistry.showError(
								new ClientException(ClientException.TYPE_IO, e));
					}
				catch (ClientException ex)
					{
						ClientRegistry.showError(ex);
					}
				catch (RuntimeException e)
					{
						ClientRegistry.showError(
								new ClientException(ClientException.TYPE_BUG, e));
					}
			}
		
		final void initApp()
			{
				try
					{
						XmlParser parser = new XmlParser();
			    					
						parser.setHandler(this);
						// Each registering element in the settings reaches startElement below
						// while this parse runs.
						parser.parse(
								new ByteData(this.getClass().getResourceAsStream(
										"/midc.settings.xml")));
						
						// The last character of the class name, read as a base-36 digit,
						// selects the start URL property.
						String className = this.getClass().getName();
						// A final character that is not a base-36 digit raises
						// NumberFormatException, which is shown as a Bug error.
						int urlIndex = 
							Integer.parseInt(
									className.substring(className.length() - 1), 36);
						
						// Example: Main0 reads "url0", MainAppVariantC "url12".
						String initUrl = getProperty("url" + urlIndex);
						
						// The slot is pushed first and then filled with the loaded context, whose
						// screen is then shown from the top of the stack.
						ClientRegistry.pushContext()[0] = 
							ClientRegistry.loadScreen(initUrl);
						
						ClientRegistry.peekContext()[0].getScreen().show();
					}
				catch (IOException e)
					{
						ClientRegistry.showError(
								new ClientException(ClientException.TYPE_IO, e));
					}
				catch (ClientException ex)
					{
						ClientRegistry.showError(ex);
					}
				catch (RuntimeException e)
					{
						ClientRegistry.showError(
								new ClientException(ClientException.TYPE_BUG, e));
					}
			}
		
		public static Main0 getInstance()
			{
				return instance;
			}
		
		public static String getProperty(String key)
			{
				// Application properties from the descriptor or manifest come first; the text file
				// is only a fallback.
				String result =
					instance.getAppProperty(key);
				
				if (result != null)
					return result;
				else
					return (String) properties.get(key);
			}
		
		public void startDocument()
			{
			}
		
		public void endDocument()
			{
			}
		
		public void startElement(String name, Attributes atts)
			{
				try
					{
						// The element names e, a, s and c register an element handler, an action
						// handler, a data source or a cache filter. Each class named in cl must
						// have a public no-argument constructor. Other element names are ignored.
						if ("e".equals(name))
							ClientRegistry.addElementHandler(
									(ElementHandler) 
										Class.forName(atts.getValue("cl")).
											newInstance());
						else if ("a".equals(name))
							ClientRegistry.addActionHandler(
									(ActionHandler) 
										Class.forName(atts.getValue("cl")).
											newInstance());
						else if ("s".equals(name))
							ClientRegistry.addSource(
									(DataSource) 
										Class.forName(atts.getValue("cl")).
											newInstance());
						else if ("c".equals(name))
							ClientRegistry.addProcessor(
									(SourceFilter) 
										Class.forName(atts.getValue("cl")).
											newInstance());
					}
				catch (Exception ex)
					{
						// Class lookup, instantiation and cast failures all end up here as an Init
						// error naming the class.
						throw new ClientException(
								ClientException.TYPE_INIT,
								"Error initing class " + atts.getValue("cl"),
								ex);
					}
			}
		
		public void endElement(String name)
			{
			}
		
		public void characters(String text)
			{
			}
		
		public void processingInstruction(String target, String data)
			{
			}
	}
