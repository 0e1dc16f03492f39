/*
 * Parses a document's bytes into a Context by routing each XML element to an ElementHandler. This
 * object acts as the root handler: currentHandler starts as itself. startElement asks the current
 * handler to findHandler for the child, calls the child's onStart and pushes the parent;
 * endElement calls onEnd and pops the parent back. Text goes to whichever handler is current. run
 * parses the data once, and a CODE_STOP_PARSING exception ends it without error.
 */
package melreria;

import java.util.Stack;

import xml.parser.Attributes;
import xml.parser.XmlHandler;
import xml.parser.XmlParser;

final class XmlDocumentHandler
	implements 
		ElementHandler, 
		XmlHandler,
		Runnable
	{
		private ByteData	data;
		private Context	context;
		private Stack		handlerStack;
		private ElementHandler		currentHandler;
		
		private static final boolean DEBUG_ENABLED = false;
		
		private static void logHandlerEvent(String event)
			{
				if (DEBUG_ENABLED)
					Debug.logMessage(event);
			}
		
		private static void logError(Exception exc)
			{
				if (DEBUG_ENABLED)
					Debug.logException(exc);
			}
		
		public XmlDocumentHandler(
				Context context,
				ByteData source)
			{
				this.handlerStack = new Stack();
				this.currentHandler = this;
				this.context = context;
				this.data = source;
			}
		
		public String getName()
			{
				return null;
			}

		public ElementHandler getChildHandler()
			{
				return null;
			}

		public void onStart(Context source, String name, Attributes atts)
			{
			}

		public void onText(Context source, String text)
			{
			}
		
		public void onEnd(Context source, String name)
			{
			}
		
		public ElementHandler findHandler(
				Context source, 
				String name, 
				Attributes atts)
			{
				// Top-level elements are resolved through the registry and then through the
				// registered handler's own findHandler; an unknown name is an Init error.
				ElementHandler result = 
					ClientRegistry.getElementHandler(name);
				
				if (result != null)
					return result.findHandler(source, name, atts);
				else
					throw new ClientException(
							ClientException.TYPE_INIT,
							"Unknown element " + name);
			}
		
		public final void startDocument()
			{
				logHandlerEvent("Handler SD");
			}

		public final void endDocument()
			{
				logHandlerEvent("Handler ED");
			}

		public final void startElement(
				String name, 
				Attributes atts)
			{
				ElementHandler handler = this.currentHandler.findHandler(this.context, name, atts);
				handler.onStart(this.context, name, atts);
				// The parent is pushed only after onStart succeeds, so the stack depth matches the
				// open elements the handlers accepted.
				this.handlerStack.push(this.currentHandler);
				this.currentHandler = handler;
			}

		public final void endElement(String name)
			{
				this.currentHandler.onEnd(this.context, name);
				this.currentHandler =
					(ElementHandler) this.handlerStack.pop();
			}

		public final void characters(String text)
			{
				this.currentHandler.onText(this.context, text);
			}

		public final void processingInstruction(String target, String data)
			{
			}
		
		public void run()
			{
				final XmlParser parser = new XmlParser();
				
				parser.setHandler(this);
				
				try
					{
						parser.parse(this.data);
					}
				catch (ClientException ex)
					{
						if (ex.getType() != ClientException.CODE_STOP_PARSING)
							throw ex;
					}
			}
	}
