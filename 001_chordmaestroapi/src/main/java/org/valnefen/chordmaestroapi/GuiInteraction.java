package org.valnefen.chordmaestroapi;

import java.awt.EventQueue;

import javax.sound.midi.MetaMessage;

/**
 * A class for marshaling GUI Actions in/out of MIDI.
 *
 * @see #META_TYPE
 * @see #PROP_FIT_MODE
 * @see #PROP_ZOOM_IN
 * @see #PROP_ZOOM_OUT
 * @see #PROP_VIEW_TYPE
 * @see #PROP_SCROLL
 * @see javax.sound.midi.MetaMessage
 */
public class GuiInteraction {
    /**
     * Thrown if an invalid MetaMessage is passed to the fromMetaMessage method.
     */
    public static class InvalidMessageException extends Exception {
        public InvalidMessageException(String msg) {
            super(msg);
        }
    }

    /**
     * The FitMode value has changed.
     * Call getParameters()[0] to get the new value.
     *
     * @see org.icepdf.ri.common.views.DocumentViewControllerImpl#setFitMode(int)
     */
    public static final String PROP_FIT_MODE = "Fit Mode";
    /**
     * The zoom level has increased.
     * Call getParameters()[0] to get the new value.
     *
     * @see org.icepdf.ri.common.views.DocumentViewControllerImpl#setZoomIn(java.awt.Point)
     */
    public static final String PROP_ZOOM_IN = "Zoom In";
    /**
     * The zoom level has decreased.
     * Call getParameters()[0] to get the new value.
     *
     * @see org.icepdf.ri.common.views.DocumentViewControllerImpl#setZoomOut(java.awt.Point)
     */
    public static final String PROP_ZOOM_OUT = "Zoom Out";
    /**
     * The ViewType value has changed.
     * Call getParameters()[0] to get the new value.
     *
     * @see org.icepdf.ri.common.views.DocumentViewControllerImpl#setViewType(int)
     */
    public static final String PROP_VIEW_TYPE = "View Type";
    /**
     * The body of the page has scrolled.
     * Call getParameters()[0] to get the page, x, y location and navigation index in the following format:
     * "Page,X,Y,NavigationIndex".
     */
    public static final String PROP_SCROLL = "Scroll";
    /**
     * The type of MetaMessage used to send GUI interactions for extending applications.
     * An important distinction is that the textual prop data is tokenized by "|"; in a MetaMessage, it looks something
     * like this:
     * Fit Mode|2
     * which means that the FitMode was changed to 2.
     *
     * @see #PROP_FIT_MODE
     * @see #PROP_ZOOM_IN
     * @see #PROP_ZOOM_OUT
     * @see #PROP_VIEW_TYPE
     * @see #PROP_SCROLL
     */
    public static final int META_TYPE = 0x64; //100

    private String command;
    private String[] params;
    private MetaMessage message;

    /**
     * Create a GuiInteraction instance.
     *
     * @param command    The command explaining the event that has happened (i.e. a property corresponding to a class
     *                   field)
     * @param parameters The array of parameters to pass to the method.
     */
    public GuiInteraction(String command, String[] parameters) {
        this.command = command;
        this.params = parameters;
        // The MetaMessage is built once here from the command and parameters; nothing in this
        // class reassigns them afterward, so getMessage() always matches them.
        message = toMetaMessage();
    }

    /**
     * Constructs a GuiInteraction instance from a MetaMessage of type META_TYPE.
     *
     * @param msg the MetaMessage to be converted to a GuiInteraction
     * @return A new GuiInteraction instance.
     * @throws InvalidMessageException If the MetaMessage cannot be transformed into a GuiInteraction.
     */
    public static GuiInteraction fromMetaMessage(MetaMessage msg) throws InvalidMessageException {
        if (msg.getType() == META_TYPE) {
            // Decoded with the platform default charset, the same one getBytes() uses in
            // toMetaMessage, so both ends must share that charset for non-ASCII text.
            String data = new String(msg.getData());
            String command = null;
            String[] params = null;
            // There is no escaping, so a parameter that contains "|" comes back as two parameters.
            // Trailing empty tokens are dropped, so "Zoom In|" yields only the command.
            String[] tokens = data.split("\\|");

            if (tokens.length > 0) {
                command = tokens[0];
                if (tokens.length > 1) {
                    //Set parameters

                    params = new String[tokens.length - 1];

                    for (int i = 1; i < tokens.length; i++) {
                        params[i - 1] = tokens[i];
                    }
                }
            }

            // With no "|" in the data, params stays null. execute() reads getParameters()[0] for
            // every command it knows, so such an instance needs at least one parameter before it
            // is executed.
            return new GuiInteraction(command, params);
        } else {
            throw new InvalidMessageException("Invalid Meta Message");
        }
    }

    /**
     * Returns the MetaMessage representing this GuiInteraction.
     *
     * @return the MetaMessage representing this GuiInteraction.
     */
    public MetaMessage getMessage() {
        return message;
    }

    private MetaMessage toMetaMessage() {
        MetaMessage retVal = new MetaMessage();
        StringBuilder builder = new StringBuilder();
        builder.append(command);
        if (params != null) {
            for (String param : params) {
                builder.append("|");
                builder.append(param);
            }
        }

        // Wire format is the command, then each parameter prefixed by "|". For example, "Fit Mode"
        // with {"2"} gives "Fit Mode|2".
        byte[] data = builder.toString().getBytes();
        try {
            // If setMessage rejects the type or data, the exception is only printed. The returned
            // MetaMessage then stays as the no-argument constructor left it.
            retVal.setMessage(META_TYPE, data, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Returns the command passed to the constructor
     *
     * @return the command passed to the constructor
     */
    public String getCommand() {
        return command;
    }

    /**
     * Returns the parameters passed to the constructor.
     *
     * @return the parameters passed to the constructor.
     */
    public String[] getParameters() {
        return params;
    }

    @Override
    public String toString() {
        return "GuiInteraction{" +
                "command=" + command +
                ", params=" + params +
                '}';
    }

    /**
     * Executes all actions represented by this GuiInteraction instance.  This method schedules the actions to be
     * executed in the Swing EDT if not already running in it.
     *
     * @param chordViewState the chord view state to use for execution.
     */
    public void execute(final DocumentViewState chordViewState) {
        // Calls from other threads re-post this same call to the EDT and return at once, before
        // the action has been applied. The switch below therefore only runs on the dispatch
        // thread.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    execute(chordViewState);
                }
            });
            return;
        }

        // A null command makes this switch throw NullPointerException. Unknown commands fall
        // through and do nothing.
        switch (command) {
            case PROP_FIT_MODE:
                chordViewState.getViewController().getDocumentViewController().setFitMode(Integer.valueOf(getParameters()[0]));
                break;
            case PROP_VIEW_TYPE:
                chordViewState.getViewController().getDocumentViewController().setViewType(Integer.valueOf(getParameters()[0]));
                break;
            case PROP_ZOOM_IN:
            case PROP_ZOOM_OUT:
                chordViewState.getViewController().setZoom(Float.valueOf(getParameters()[0]));
                break;
            case PROP_SCROLL:
                executeScrollEvent(chordViewState, getParameters()[0]);
                break;
        }
    }

    public static void executeScrollEvent(DocumentViewState viewState, String data) {
        // Expects "Page,X,Y,NavigationIndex". Fewer than four tokens throws
        // ArrayIndexOutOfBoundsException, and non-numeric tokens throw NumberFormatException.
        String[] tokens = data.split(",");

        int page = Integer.valueOf(tokens[0]);
        float x = Float.valueOf(tokens[1]);
        float y = Float.valueOf(tokens[2]);
        int navigationIndex = Integer.valueOf(tokens[3]);

        NavigationAnchor anchor = new NavigationAnchor(0, "", page, y, x, 1.0f);

        viewState.getViewController().getDocumentViewController().setDestinationTarget(anchor.toDestination(viewState
                .getViewController()));

        viewState.getAnchorTraversalIterator().setCurrentTraversalIndex(navigationIndex);
    }
}
