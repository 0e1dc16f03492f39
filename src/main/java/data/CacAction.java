/*
 * Handles the "cac" client action, which runs one command against CacSource.store, the static
 * RecordMap that CacSource also uses and that FileBrowser reads directly. The public no-argument
 * instance acts as a factory. createRunnable returns a new instance bound to one context and
 * parameter set, and run then carries out a single command. The commands copy an entry, save
 * buffered output text, load a source through ClientRegistry into the store, or delete one entry,
 * a prefix of entries, or all entries. Entry names come from Form.resolveParam at indices 1 and 2.
 * The store is created by the CacSource constructor, so that constructor has to run first.
 */
package data;

import form.Form;

import java.io.IOException;

import melreria.ActionHandler;
import melreria.ByteData;
import melreria.ClientException;
import melreria.ClientRegistry;
import melreria.Context;
import xml.parser.Attributes;
import xml.parser.XmlParser;

/**
 * A client-side action to operate on local file "folders".
 */

public final class CacAction implements ActionHandler, Runnable {
    /**
     * The action name returned by getName. It is also interned with the parser below.
     */
    private static final String tag = "cac";

    static { 
        // Interns the action name and the command words when the class is initialised, before any
        // parsing that needs them.
        XmlParser.addInterned(tag);
        XmlParser.addInterned("copy");
        XmlParser.addInterned("save");
        XmlParser.addInterned("store");
        XmlParser.addInterned("cache");
        XmlParser.addInterned("mcache");
        XmlParser.addInterned("del");
        XmlParser.addInterned("clear");
    }

    private Attributes params;
    private Context context;
    
    public CacAction() {
    }

    /**
     * Used only by createRunnable. Each runnable carries its own context and params, so concurrent
     * actions do not share fields.
     */
    private CacAction(Context context, Attributes params) {
        this.context = context;
        this.params = params;
    }

    public void cleanup() {
    }

    public String getName() {
        return tag;
    }

    public Runnable createRunnable(Context context, Attributes params) {
        return new CacAction(context, params);
    }

    /**
     * Runs one command named by parameter p1 against the shared persistent store; an unknown
     * command raises an Action error.
     */
    public void run() {
        /* Command is first parameter. */
        String command = params.getValue("p1");
        // The command words are compared with equals, so the match is case-sensitive.
        if (command.equals("copy")) {
            String source = Form.resolveParam(context, params, 1);
            // A missing source raises a State error before the target is resolved, so nothing is
            // written.
            if (!CacSource.store.contains(source)) {
                throw new ClientException(ClientException.TYPE_STATE,
                                          "Folder doens't contain file " +
                                          source);
            }
            // The target is resolved only after the check above passes. An existing target keeps
            // its record id, and its data is overwritten.
            String target = Form.resolveParam(context, params, 2);
            CacSource.store.put(target, CacSource.store.get(source));
        }
        else if (command.equals("save")) {
            // The text collected in the context variable "output" is stored under the name held in
            // the variable "data".
            StringBuffer output = 
                    (StringBuffer)context.getVariable("output");
            try {
                CacSource.store.put((String)context.getVariable("data"), 
                                 new ByteData(output.toString()));
            }
            finally {
                // The buffer is emptied even if the put throws, so the next action never sees
                // stale output.
                output.setLength(0);
            }
        }
        else if (command.equals("store")) {
            StringBuffer output = 
                    (StringBuffer)context.getVariable("output");
            try {
                // Works like save, except that the entry name comes from parameter index 1 instead
                // of the "data" variable.
                CacSource.store.put(Form.resolveParam(context, params, 1), 
                                 new ByteData(output.toString()));
            }
            finally {
                output.setLength(0);
            }
        }
        else if (command.equals("cache")) {
            // Loads the named source through ClientRegistry and caches it in the persistent store
            // under the same name.
            String file = Form.resolveParam(context,
                                               params,
                                               1);
            try {
                CacSource.store.put(file, 
                                 ClientRegistry.loadSource(file, true));
            }
            catch (IOException ex) {
                // reportError has an empty body, so the only visible effect is the IO
                // ClientException thrown next.
                reportError(ex);
                throw new ClientException(ClientException.TYPE_IO, ex);
            }
        }
        else if (command.equals("mcache")) {
            String source = Form.resolveParam(context,
                                                 params,
                                                 1);
            String target = Form.resolveParam(context,
                                                 params,
                                                 2);
            try {
                // Loads from one name and stores under another; unlike cache, no error is reported
                // before the IO error is thrown.
                CacSource.store.put(target, 
                                 ClientRegistry.loadSource(source,
                                                           true));
            }
            catch (IOException ex) {
                throw new ClientException(ClientException.TYPE_IO, ex);
            }
        }

        else if (command.equals("del")) {
            // Removing a name that is absent does nothing, because RecordMap.remove checks
            // contains first.
            CacSource.store.remove(Form.resolveParam(context, params, 1));
        }
        else if (command.equals("clear")) {
            // Wipes the whole record store and recreates an empty index.
            CacSource.store.clear();
        }
        else if (command.equals("delBeg")) {
            // Deletes every entry whose name starts with the resolved parameter.
            CacSource.store.removePrefix
                    (Form.resolveParam(context, params, 1));
        }
        else {
            // A null or unmatched p1 reaches this branch only if equals did not already fail on
            // null.
            throw new ClientException(ClientException.TYPE_ACTION,
                                     "Unknown command " + command);
        }
    }

    private final static boolean verbose = false;

    private static void note(String message) {
    }

    private static void reportError(Exception ex) {
    }

}
