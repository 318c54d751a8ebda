/*
 * Explorer window that shows the Planning Center organization as a node tree and connects on
 * demand through an embedded JavaFX browser login. Until connected, it shows a status label and a
 * Connect button; the button runs PlanningCenterFacade.connect on a background RequestProcessor,
 * while an Authenticator loads the authorization page into a JFXPanel and fills in stored
 * credentials when both are set. Once connected, initBeanTreeView fetches the organization, sets
 * an OrganizationNode as the ExplorerManager root and swaps the connection panel for a
 * BeanTreeView. Both the connection listener and the Connect task can start that swap, and the
 * beanViewInitialized flag limits it to one.
 */
package org.valnefen.planningcenterapi;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultEditorKit;

import org.valnefen.planningcenterapi.nodes.OrganizationNode;
import org.valnefen.planningcenterapi.option.PlanningCenterOptions;
import org.netbeans.api.settings.ConvertAsProperties;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.Mnemonics;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.TopComponent;
import org.w3c.dom.Element;

@TopComponent.Description(preferredID = PlanningCenterNavigatorTopComponent.ID,
        iconBase = "org/valnefen/planningcenterapi/planningcenter.png",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
@ConvertAsProperties(dtd = "-//org.valnefen.planningcenterapi//PlanningCenterNavigator//EN", autostore = false)
@TopComponent.Registration(mode = "explorer", openAtStartup = false, position = 900)
@ActionID(category = "Window", id = "org.valnefen.planningcenterapi.PlanningCenterNavigatorTopComponent")
@ActionReference(path = "Menu/Window", position = 250)
@TopComponent.OpenActionRegistration(displayName = "#CTL_PlanningCenterNavigatorAction", preferredID = PlanningCenterNavigatorTopComponent.ID)
public final class PlanningCenterNavigatorTopComponent
        extends TopComponent
        implements ExplorerManager.Provider, PlanningCenterFacade.ConnectionListener
{
    /**
     * Used by both the Description and the OpenActionRegistration annotations, so the preferred ID
     * matches in both places.
     */
    public static final String ID = "PlanningCenterNavigatorTopComponent";
    /**
     * Runs the blocking connect call so it stays off the Swing event thread.
     */
    private static final RequestProcessor REQ_PROC = new RequestProcessor(PlanningCenterNavigatorTopComponent.class);

    private final ExplorerManager expManager;
    /**
     * Becomes true only after the tree is installed; both build paths check it.
     */
    private boolean beanViewInitialized = false;

    public PlanningCenterNavigatorTopComponent()
    {
        initComponents();
        setName(Bundle.CTL_PlanningCenterNavigatorTopComponent());
        setToolTipText(Bundle.HINT_PlanningCenterNavigatorTopComponent());
        expManager = new ExplorerManager();
        // Sends the window's copy action to the explorer's selected nodes and exposes that
        // selection through the component's lookup.
        getActionMap().put(DefaultEditorKit.copyAction, ExplorerUtils.actionCopy(expManager));
        associateLookup(ExplorerUtils.createLookup(expManager, getActionMap()));

        // The facade is a shared singleton, so if it is already connected the tree replaces the
        // Connect button right away.
        if (PlanningCenterFacade.getInstance().isConnected()) {
            initBeanTreeView();
        }
    }

    @Override
    public ExplorerManager getExplorerManager()
    {
        return expManager;
    }

    /**
     * Runs on the connect thread, so the build is queued on the event thread. Trace: this queues a
     * build first, then connect returns and queues the checked task, which finds the flag already
     * true and skips.
     */
    @Override
    public void connectionStatusChanged(boolean connected)
    {
        if (!beanViewInitialized && connected) {
            EventQueue.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    initBeanTreeView();
                    revalidate();
                }
            });
        }
    }

    private JButton btnConnect;
    private JLabel lblConnectionStatus;
    private JPanel pnlConnection;

    private void initComponents()
    {
        pnlConnection = new JPanel();
        btnConnect = new JButton();
        lblConnectionStatus = new JLabel();

        setLayout(new BorderLayout());

        pnlConnection.setLayout(new BorderLayout());

        btnConnect.setIcon(new ImageIcon(getClass().getResource("/org/valnefen/planningcenterapi/planningcenter.png"))); // NOI18N
        Mnemonics.setLocalizedText(btnConnect, NbBundle.getMessage(PlanningCenterNavigatorTopComponent.class, "PlanningCenterNavigatorTopComponent.btnConnect.text")); // NOI18N
        btnConnect.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnConnectActionPerformed(evt);
            }
        });
        pnlConnection.add(btnConnect, BorderLayout.SOUTH);

        lblConnectionStatus.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        lblConnectionStatus.setHorizontalAlignment(SwingConstants.CENTER);
        Mnemonics.setLocalizedText(lblConnectionStatus, NbBundle.getMessage(PlanningCenterNavigatorTopComponent.class, "PlanningCenterNavigatorTopComponent.lblConnectionStatus.text")); // NOI18N
        pnlConnection.add(lblConnectionStatus, BorderLayout.NORTH);

        add(pnlConnection, BorderLayout.CENTER);
    }

    /**
     * Shows the connecting message, disables the button so that only one login runs at a time, and
     * adds a JFXPanel, which starts the JavaFX runtime, to hold the login page.
     */
    private void btnConnectActionPerformed(ActionEvent evt)
    {
        lblConnectionStatus.setText(Bundle.MSG_Connecting());
        btnConnect.setEnabled(false);
        final JFXPanel browserFxPanel = new JFXPanel();
        pnlConnection.add(browserFxPanel, BorderLayout.CENTER);

        REQ_PROC.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    EventQueue.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            lblConnectionStatus.setText(Bundle.MSG_PlanningCenterLogin());
                        }
                    });

                    // Blocks until the user has logged in and the access token is stored, or
                    // throws ConnectionException.
                    PlanningCenterFacade.getInstance().connect(new Authenticator(browserFxPanel));
                    EventQueue.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The connection listener may have built the tree already.
                            if (!beanViewInitialized) {
                                initBeanTreeView();
                                revalidate();
                            }
                        }
                    });
                }
                catch (Exception e) {
                    // On any failure the login browser is removed and Connect is offered again;
                    // the panel is revalidated and repainted so the layout shrinks back.
                    EventQueue.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            lblConnectionStatus.setText(Bundle.MSG_UnableToConnectToPlanningCenter());
                            btnConnect.setEnabled(true);
                            pnlConnection.remove(browserFxPanel);
                            pnlConnection.revalidate();
                            pnlConnection.repaint();
                        }
                    });
                }
            }
        });
    }

    /**
     * Makes the organization request synchronously on the calling thread; when it is reached from
     * either connect path, that is the Swing event thread.
     */
    private void initBeanTreeView()
    {
        // On failure, the connect panel stays with Connect offered again, and beanViewInitialized
        // remains false.
        try {
            JsonNode orgNode = PlanningCenterFacade.getInstance().getOrganization();
            expManager.setRootContext(new OrganizationNode(orgNode));
            BeanTreeView beanTreeView = new BeanTreeView();
            // Removing pnlConnection also removes the embedded login browser, since the browser
            // was added inside that panel.
            remove(pnlConnection);
            add(beanTreeView, BorderLayout.CENTER);
            repaint();

            beanViewInitialized = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            lblConnectionStatus.setText(Bundle.MSG_UnableToConnectToPlanningCenter());
            btnConnect.setEnabled(true);
        }
    }

    /**
     * Listening only while the window is open means a closed window is not told about later
     * connections.
     */
    @Override
    public void componentOpened()
    {
        PlanningCenterFacade.getInstance().addConnectionListener(this);
    }

    @Override
    public void componentClosed()
    {
        PlanningCenterFacade.getInstance().removeConnectionListener(this);
    }

    /**
     * Used by the ConvertAsProperties persistence; only a format version is stored, and
     * readProperties reads it without using the value.
     */
    void writeProperties(Properties p)
    {
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p)
    {
        p.getProperty("version");
    }
    
    /**
     * AuthenticationCallback that shows the authorization page in the JFXPanel created for one
     * Connect attempt.
     */
    private class Authenticator
            implements PlanningCenterFacade.AuthenticationCallback
    {
        private JFXPanel panel;
        
        public Authenticator(JFXPanel panel)
        {
            this.panel = panel;
        }
        
        // Fills in the stored credentials and submits the login form, if any are configured.
        private boolean attemptAutoLogin(WebEngine webEngine)
        {
            // Both values come from the user preferences node of the options package; a missing
            // entry counts as unset, and auto-login needs both to be non-empty.
            String email = Preferences.userNodeForPackage(PlanningCenterOptions.class).get(PlanningCenterOptions.PROP_EMAIL, "");
            String passwd = Preferences.userNodeForPackage(PlanningCenterOptions.class).get(PlanningCenterOptions.PROP_PASSWORD, "");
            
            if (email.length() > 0 && passwd.length() > 0) {
                Element emailElem = webEngine.getDocument().getElementById("email");
                Element passwdElem = webEngine.getDocument().getElementById("password");
                // If either field is absent from the loaded page, false leaves the load listener
                // attached so later pages are checked.
                if (emailElem == null || passwdElem == null) {
                    return false;
                }
                // Sets each value through the DOM, then clicks the element with id Submit from
                // JavaScript to send the form.
                emailElem.setAttribute("value", email);
                passwdElem.setAttribute("value", passwd);
                webEngine.executeScript("document.getElementById(\"Submit\").click();");
                return true;
            }
            
            return false;
        }

        // Whether the page at the given location belongs to the site of the authorization URL.
        private boolean isAuthorizationSite(String location, String authUrl)
        {
            if (location == null || authUrl == null) {
                return false;
            }
            try {
                URI loc = new URI(location);
                URI auth = new URI(authUrl);
                String host = loc.getHost();
                String authHost = auth.getHost();
                if (host == null || authHost == null || loc.getScheme() == null
                        || !loc.getScheme().equalsIgnoreCase(auth.getScheme())) {
                    return false;
                }
                host = host.toLowerCase(Locale.ROOT);
                authHost = authHost.toLowerCase(Locale.ROOT);
                return host.equals(authHost) || host.endsWith("." + authHost);
            }
            catch (URISyntaxException ex) {
                return false;
            }
        }

        @Override
        public void authenticate(final String authUrl)
        {
            // Stops the JavaFX runtime from shutting down when its last window closes, so later
            // runLater calls for this embedded panel still run.
            Platform.setImplicitExit(false);
            // authenticate is called on the background connect thread, so the WebView and scene
            // are built on the JavaFX application thread.
            Platform.runLater(new Runnable()
            {
                @Override
                public void run()
                {
                    final WebView webView = new WebView();
                    FlowPane northPanel = new FlowPane(Orientation.HORIZONTAL);
                    northPanel.setAlignment(Pos.CENTER);
                    final ProgressBar progBar = new ProgressBar();
                    northPanel.getChildren().add(progBar);
                    final BorderPane pane = new BorderPane();
                    pane.setTop(northPanel);
                    pane.setCenter(webView);
                    // Enter in the page also clicks the Submit element, so a login typed by hand
                    // can be sent from the keyboard.
                    webView.addEventHandler(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>()
                    {
                        @Override
                        public void handle(KeyEvent t)
                        {
                            if (t.getCode().equals(KeyCode.ENTER)) {
                                webView.getEngine().executeScript("document.getElementById(\"Submit\").click();");
                            }
                        }
                    });
                    webView.getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>()
                    {
                        @Override
                        public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState)
                        {
                            if (newState == Worker.State.SUCCEEDED) {
                                // After a load succeeds, the progress bar is unbound and the top
                                // area is cleared; later loads show no bar.
                                progBar.progressProperty().unbind();
                                pane.setTop(null);
                                
                                if (isAuthorizationSite(webView.getEngine().getLocation(), authUrl)
                                        && attemptAutoLogin(webView.getEngine())) {
                                    // The listener is removed only after an auto-login has been
                                    // submitted, so the stored credentials are sent once. Without
                                    // stored credentials or login fields, it keeps checking each
                                    // page load.
                                    webView.getEngine().getLoadWorker().stateProperty().removeListener(this);
                                }
                            }
                        }
                    });
                    progBar.progressProperty().bind(webView.getEngine().getLoadWorker().progressProperty());
                    webView.getEngine().load(authUrl);
                    // The scene goes onto the JFXPanel from the JavaFX thread, after the first
                    // page load has already started.
                    panel.setScene(new Scene(pane));
                }
            });
        }
    }
}
