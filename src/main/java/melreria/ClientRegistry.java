/*
 * Holds the client's global static state: the data sources, cache filters, action handlers and
 * element handlers that Main0 registers while reading its settings, plus a stack of screen
 * contexts. loadSource tries the sources in the order they were registered and passes cacheable
 * results to the filters through storeSource. Screens built from loaded bytes are pushed as
 * one-slot holders and shown from the top of the stack. reset pops every context and closes or
 * cleans up every registered object, so the registries are empty afterwards.
 */
package melreria;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import xml.parser.Attributes;

public final class ClientRegistry
	{
		/**
		 * Each entry is a one-element Context array, so a slot can be pushed before its context
		 * exists and filled afterwards; empty slots are allowed.
		 */
		private static final Stack contextStack = new Stack();
		private static final Vector sources = new Vector();
		private static final Hashtable actionHandlers = new Hashtable();
		private static final Vector processors = new Vector();
		private static final Hashtable elementHandlers = new Hashtable();
		
		/**
		 * Volatile so that a value written through setCurrent on one thread is seen by readers on
		 * another.
		 */
		private static volatile Object currentScreen = null;
		
		private static final boolean DEBUG_ENABLED = false;
		
		private static void logMessage(String message)
			{
				if (DEBUG_ENABLED)
					Debug.logMessage(message);
			}
		
		public static void logException(Exception ex)
			{
				if (DEBUG_ENABLED)
					Debug.logException(ex);
			}
		
		private ClientRegistry()
			{
			}
		
		public static void shutdownApp() 
			{
				Main0.getInstance().shutdown();
			}
		
		public static void closeStream(InputStream stream) 
			{
				if (stream == null)
					return;
				
				try
					{
						stream.close();
					}
				catch (IOException ex)
					{
						ex.printStackTrace();
					}
			}
		
		public static void closeConnection(Connection conn) 
			{
				if (conn == null)
					return;
				
				try
					{
						conn.close();
					}
				catch (IOException ex)
					{
						ex.printStackTrace();
					}
			}
		
		/**
		 * Shows an error screen, using an xml document.
		 * 
		 * If the exception contains a cause exception that is
		 * a client exception, recursively call showError using it.
		 */
		public static void showError(ClientException ex)
			{
				Exception cause = ex.getCause();
				// Descends through nested ClientExceptions so that the innermost one's type and
				// message are shown; the outer message is dropped.
				if (cause != null && cause instanceof ClientException)
					{
						showError((ClientException) cause);
						
						return;
					}
					
				final int type = ex.getType();
				
				// The type indexes Main0's two eight-entry tables, so only the TYPE_ values 0 to 7
				// have a title and a text.
				showErrorPage(
						Main0.ERROR_TYPES[type], Main0.ERROR_MESSAGES[type], 
								ex.getMessage());
			}
		
		public static void showErrorPage(
				final String type, final String definition,
					final String message)
			{
				// The error page is loaded with caching off and must define a vars table holding
				// Variable entries named type, cause and message.
				String errorPath = Main0.INFO_PATH;
				
				try
					{
								Context context =
									new Context(
											loadSource(errorPath, true),
													errorPath);

								Hashtable vars = 
									(Hashtable) context.getVariable("vars");
								
								((Variable) vars.get("type")).setValue(type);
								((Variable) vars.get("cause")).
									setValue(definition);
								((Variable) vars.get("message")).
									setValue(message);
								
								// Empty holders on top of the stack are discarded first, so the
								// error context sits directly above the last real context.
								while (
										contextDepth() > 0 &&
										peekContext()[0] == null)
									popContext();
								
								pushContext()[0] = context;
								
								peekContext()[0].getScreen().show();
					}
				catch (IOException ex)
					{
						System.
							out.
								println(ex + " " + ex.getMessage());
						
						ex.printStackTrace();
					}
			}
		
	  public static void setCurrent(final Object object)
	  	{
	  		// The object must be a Displayable; it is also stored so that getCurrent can return it
	  		// without asking the display.
	  		Display.getDisplay(Main0.getInstance()).setCurrent(
	  				(Displayable) object);
	  		
	  		ClientRegistry.currentScreen = object;
			}
	  
	  public static Object getCurrent()
	  	{
	  		return currentScreen;
			}
		
		public static Context loadScreen(String source) 
			throws IOException
			{
				return new Context(loadSource(source, false), source);
			}
		
		public static InputStream openStream(String url)
			throws IOException
			{
				// Wraps the loaded bytes; the stream covers only the range from offset to offset
				// plus length.
				ByteData data = loadSource(url, false);
				
				return new ByteArrayInputStream(
						data.data, data.offset, data.length);
			}
		
		public static ByteData loadSource(String url, boolean forceNoCache)
			throws IOException
			{
				// Sources are tried in the order they were registered, and the first non-null
				// result wins. A failure while caching it is ignored, so the load still succeeds.
				// An IOException thrown by a source propagates at once, and later sources are not
				// tried.
				final int count = ClientRegistry.sources.size();
				
				for (int ix = 0; ix < count; ix++)
					{
						DataSource source = 
							(DataSource) ClientRegistry.sources.elementAt(ix);
						
						ByteData byteData = source.load(url);
						
						if (byteData != null)
							{
								if (!forceNoCache && source.isCacheable())
									try
										{
											storeSource(url, byteData);
										}
									catch (Exception ex)
										{
										}
					
								return byteData;
							}
					}
				
				throw new IOException("Source: not found: " + url);
			}
		
		public static void storeSource(
				String source, ByteData data)
			{
				final int count = ClientRegistry.processors.size();
				
				for (int ix = 0; ix < count; ix++)
					{
						final SourceFilter filter =
							(SourceFilter)
							ClientRegistry.processors.elementAt(ix);
						
						// Filters that decline the URL are skipped; process runs on those that can
						// handle it, until one returns true.
						if (!filter.canHandle(source))
							continue;
						
						if (filter.process(source, data))
							break;
					}
			}
		
		/**
		 * Returns null for a name that no handler registers.
		 */
		public static ElementHandler getElementHandler(String name)
			{
				ElementHandler handler = 
					(ElementHandler) ClientRegistry.elementHandlers.get(name);
				
				// Gives back the registered handler's child handler, not the registered object
				// itself.
				return handler == null ? null : handler.getChildHandler();
			}
		
		public static Runnable createAction(
				String name, Context source, Attributes atts)
			{
				// The name must have been registered through addActionHandler before this is
				// called.
				return 
					((ActionHandler) ClientRegistry.actionHandlers.get(name)).
						createRunnable(source, atts);
			}
		
		public static Context[] pushContext()
			{
				// Callers fill the returned slot, e.g. pushContext()[0] = loadScreen(url).
				Context[] itemHolder = new Context[1];
				ClientRegistry.contextStack.push(itemHolder);
				return itemHolder;
			}
		
		public static void popContext()
			{
				Context[] itemHolder = 
					(Context[]) ClientRegistry.contextStack.pop();
				
				// An empty slot is popped without calling finish, so no screen is hidden for it.
				if (itemHolder[0] != null)
					itemHolder[0].finish();
			}
		
		public static Context[] peekContext()
			{
				return (Context[]) ClientRegistry.contextStack.peek();
			}
		
		public static int contextDepth()
			{
				return ClientRegistry.contextStack.size();
			}
		
		static void addProcessor(SourceFilter h)
			{
				ClientRegistry.processors.addElement(h);
			}
		
		static void addActionHandler(ActionHandler h)
			{
				ClientRegistry.actionHandlers.put(h.getName(), h);
			}
		
		static void addSource(DataSource h)
			{
				ClientRegistry.sources.addElement(h);
			}
		
		static void addElementHandler(ElementHandler h)
			{
				ClientRegistry.elementHandlers.put(h.getName(), h);
			}

		static void reset()
			{			
				// Contexts are popped first, so their screens are hidden before the sources,
				// handlers and filters are closed and removed.
				while (ClientRegistry.contextStack.size() != 0)
					popContext();
				
				final int sourceCount = ClientRegistry.sources.size();
				
				for (int ix = 0; ix < sourceCount; ix++)
					{
						DataSource source = 
							(DataSource) ClientRegistry.sources.elementAt(ix);
						
						source.close();
					}
				
				ClientRegistry.sources.removeAllElements();
				
				Enumeration handlers = ClientRegistry.actionHandlers.elements();
				
				while (handlers.hasMoreElements())
					{
						ActionHandler actionHandler = 
							(ActionHandler) handlers.nextElement();
						
						actionHandler.cleanup();
					}
				
				ClientRegistry.actionHandlers.clear();
				
				
				final int processorCount = ClientRegistry.processors.size();
				
				for (int ix = 0; ix < processorCount; ix++)
					{
						SourceFilter processor = 
							(SourceFilter) 
							ClientRegistry.processors.elementAt(ix);
						
						processor.close();
					}
				
				ClientRegistry.processors.removeAllElements();
				
				// Element handlers have no close step; they are only removed from the table.
				ClientRegistry.elementHandlers.clear();
			}
	}
