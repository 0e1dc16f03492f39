/*
 * Per-screen state built from XML: a table of named variables, lists of runnable actions keyed by
 * name, and the screen they belong to. The parsing constructor feeds the bytes through
 * XmlDocumentHandler with this context, so element handlers can fill in variables, actions and the
 * screen before construction ends. runActions later runs one key's list in order. finish hides the
 * screen and marks the context as done.
 */
package melreria;

import java.util.Hashtable;
import java.util.Vector;

public final class Context
	{
		Screen2 screen;
		
		private Hashtable variables;
		private Hashtable actions;
		private boolean finished;
		
		private static final boolean DEBUG_ENABLED = false;
		
		public Context(Screen2 screen)
			{
				this.variables = new Hashtable();
				this.actions = new Hashtable();
				
				this.finished = false;
				
				this.screen = screen;
			}
		
		public Context(ByteData data, String source)
			{
				this.variables = new Hashtable();
				this.actions = new Hashtable();
				
				this.finished = false;
				
				// Set before parsing so that handlers can read the source path while the document
				// is being processed.
				this.setVariable("source", source);
				
				(new XmlDocumentHandler(this, data)).run();
			}
		
		public static void parseInto(ByteData data, Context context, 
				String source)
			{
				context.setVariable("source", source);
				
				(new XmlDocumentHandler(context, data)).run();
			}
		
		public void finish()
			{
				this.screen.hide();
				this.finished = true;
			}
		
		public boolean isFinished()
			{
				return this.finished;
			}
		
		public Screen2 getScreen()
			{
				return this.screen;
			}
		
		public void setScreen(Screen2 screen)
			{
				this.screen = screen;
			}
		
		public void setVariable(String key, Object value)
			{
				// Hashtable rejects null values, so a null value removes the key instead of
				// storing it.
				if (value == null)
					{
						this.variables.remove(key);
						
						return;
					}
				
				this.variables.put(key, value);
			}
		
		public Object getVariable(String key)
			{
				return this.variables.get(key);
			}
		
		public void addAction(String key, Runnable value)
			{
				// Actions under one key keep their insertion order, and duplicates are kept.
				Vector list = (Vector) this.actions.get(key);
				
				if (list == null)
					{
						list = new Vector(2);
						
						this.actions.put(key, list);
					}
				
				list.addElement(value);
			}
		
		/**
		 * 
		 * @param key Key of the action. May be left null.
		 */
		public void runActions(String key)
			{
				// Declared outside the try so the wrapping message can name the failing action's
				// position, e.g. part 2 for the third action.
				int ix = 0;
				
				try
					{
						if (key == null)
							return;
						
						Vector vector = (Vector) this.actions.get(key);
						
						int count = vector.size();
						
						for (ix = 0; ix < count; ix++)
							{
								Runnable action = 
									(Runnable) vector.elementAt(ix);
								
								action.run();
							}
					}
				catch (ClientException ex)
					{
						// A ClientException carrying CODE_STOP_ACTIONS ends the run quietly and
						// skips the remaining actions; other types propagate unchanged.
						if (ex.getType() != ClientException.CODE_STOP_ACTIONS)
							throw ex;
					}
				catch (RuntimeException ex)
					{
						throw new ClientException(
								ClientException.TYPE_ACTION, 
								"Error running action " + key + " part " + ix,
								ex);
					}
			}
		
		private static void reset()
			{
			}
		
		private static void logMessage(String message)
			{
				if (DEBUG_ENABLED)
					Debug.logMessage(message);
			}
		
		private static void logException(Exception ex)
			{
				if (DEBUG_ENABLED)
					Debug.logException(ex);
			}
	}
