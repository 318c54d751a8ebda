/*
 * Builds a two-tab options panel for the presentation display and moves its values between Swing
 * controls and the module's NbPreferences. The controller calls load to fill the controls and
 * store to write them back; between those calls, user edits report through controller.changed().
 * The first tab holds a display combo box, a target-resolution combo box, three colour buttons
 * whose background is the chosen colour, and three checkboxes. The second tab edits an ordered
 * list of anchor names held in a DefaultListModel. The eventsEnabled flag is cleared while load
 * refills the combo boxes, so their action events are not reported as user edits.
 */
package org.valnefen.chordqueuefiletype.option;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.valnefen.chordmaestroapi.DisplayDeviceWrapper;
import org.valnefen.chordqueuefiletype.DisplayResolutions;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * The Presentation Display Panel
 */
public final class PresentationDisplayPanel extends JPanel {

    /**
     * Pipe-separated list of anchor names, the same separator that store places between entries
     * when it saves the list.
     */
    public final static String DEFAULT_ANCHOR_NAMES = "Intro|Verse|Pre-Chorus|Chorus|Bridge|Instrumental|Tag|Outro|Vamp|Breakdown";

    /**
     * Receives changed() after each user edit that alters a value, and is the only way this panel
     * reports edits.
     */
    private final PresentationDisplayOptionsPanelController controller;
    /**
     * Only the two combo-box action listeners check this flag. load clears it while it repopulates
     * and reselects those boxes, then sets it again. The checkbox item listeners ignore it.
     */
    private boolean eventsEnabled = true;

    private JButton btnAddAnchorName;
    private JButton btnBackgroundColor;
    private JButton btnDeleteAnchorName;
    private JButton btnEditAnchorName;
    private JButton btnNavigationColor;
    private JButton btnShiftAnchorNameDown;
    private JButton btnShiftAnchorNameUp;
    private JButton btnTargetDisplayBoundsColor;
    private JComboBox cboDefaultTargetResolution;
    private JComboBox cboDisplay;
    private JCheckBox chkInvertColors;
    private JCheckBox chkShowAnchorsOnPresentationDisplay;
    private JCheckBox chkShowNextAnchorOnPresentationDisplay;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JScrollPane jScrollPane2;
    private JList lstAnchorNames;
    private JPanel pnlAnchorNames;
    private JPanel pnlGeneral;
    private JTabbedPane tabDisplayOptions;
    private JTextField txtNewAnchorName;

    /**
     * Builds the controls, fills the resolution list, then attaches the listeners. It does this in
     * that order so that filling the combo box, which selects its first entry and fires an action
     * event, happens before the change listener exists and does not notify the controller.
     */
    PresentationDisplayPanel(PresentationDisplayOptionsPanelController controller) {
        this.controller = controller;
        initComponents();

        // The first addItem into the empty box also selects that entry; load later replaces the
        // selection with the stored value.
        for (String targetRes : DisplayResolutions.getDisplayResolutions()) {
            cboDefaultTargetResolution.addItem(targetRes);
        }

        // Re-evaluates the Add button after every insert, remove or attribute change in the text
        // field. This includes the setText("") done after an add, so the button turns off again.
        txtNewAnchorName.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateAddAnchorNameButtonState();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateAddAnchorNameButtonState();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateAddAnchorNameButtonState();
            }
        });
        // Enter in the text field acts like pressing Add, but only when Add is enabled; this
        // blocks adding blank names from the keyboard.
        txtNewAnchorName.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (btnAddAnchorName.isEnabled()) {
                    btnAddAnchorName.doClick();
                }
            }
        });

        // Any change of selection, including those caused by removing or moving rows, re-evaluates
        // the Edit, Delete and shift buttons.
        lstAnchorNames.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateAnchorNameButtonState();
            }
        });
        // The buttons start as the empty field and the empty selection allow.
        updateAddAnchorNameButtonState();
        updateAnchorNameButtonState();

        // Selecting a default resolution counts as an edit only when eventsEnabled is true, so the
        // setSelectedItem call inside load stays silent.
        cboDefaultTargetResolution.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (eventsEnabled) {
                    controller.changed();
                }
            }
        });

        // Guarded the same way as the resolution box, because populateDisplayDevices and the
        // setSelectedIndex calls in load fire action events on this box.
        cboDisplay.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (eventsEnabled) {
                    controller.changed();
                }
            }
        });

        // A double click edits the row under the selection, but only when a row is selected, which
        // keeps the edit handler from reading a null selected value.
        lstAnchorNames.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && lstAnchorNames.getSelectedIndex() >= 0) {
                    btnEditAnchorName.doClick();
                }
            }
        });

        // Respond to general component changes by notify controller
        ItemListener selListener = e -> controller.changed();
        // The three checkboxes share one listener. Every selection toggle, including those made by
        // load's setSelected calls, reports a change.
        Stream.of(chkInvertColors, chkShowAnchorsOnPresentationDisplay, chkShowNextAnchorOnPresentationDisplay)
                .forEach(chk -> chk.addItemListener(selListener));
    }

    /**
     * Creates every control and sets its text and tooltip from the resource bundle; Mnemonics
     * turns an ampersand in a text into that control's mnemonic. It arranges the controls as two
     * GroupLayout tabs in the centre of a BorderLayout. It wires only the colour and anchor-list
     * buttons; the constructor adds the other listeners after this returns.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        tabDisplayOptions = new JTabbedPane();
        pnlGeneral = new JPanel();
        jLabel1 = new JLabel();
        cboDisplay = new JComboBox<Object>();
        jLabel2 = new JLabel();
        chkInvertColors = new JCheckBox();
        jLabel3 = new JLabel();
        btnNavigationColor = new JButton();
        chkShowAnchorsOnPresentationDisplay = new JCheckBox();
        btnBackgroundColor = new JButton();
        jLabel4 = new JLabel();
        btnTargetDisplayBoundsColor = new JButton();
        jLabel5 = new JLabel();
        cboDefaultTargetResolution = new JComboBox<Object>();
        chkShowNextAnchorOnPresentationDisplay = new JCheckBox();
        pnlAnchorNames = new JPanel();
        jLabel6 = new JLabel();
        txtNewAnchorName = new JTextField();
        btnAddAnchorName = new JButton();
        jScrollPane2 = new JScrollPane();
        lstAnchorNames = new JList<String>();
        btnEditAnchorName = new JButton();
        btnDeleteAnchorName = new JButton();
        btnShiftAnchorNameDown = new JButton();
        btnShiftAnchorNameUp = new JButton();

        // The tabbed pane is the only child and is added at CENTER, so it takes the whole panel.
        setLayout(new BorderLayout());

        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jLabel1.text")); // NOI18N
        jLabel1.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jLabel1.toolTipText")); // NOI18N

        cboDisplay.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.cboDisplay.toolTipText")); // NOI18N
        // A small minimum width lets the layout shrink this box instead of forcing the panel wider
        // than its container.
        cboDisplay.setMinimumSize(new Dimension(6, 22));

        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jLabel2.text")); // NOI18N
        jLabel2.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jLabel2.toolTipText")); // NOI18N

        Mnemonics.setLocalizedText(chkInvertColors, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.chkInvertColors.text")); // NOI18N
        chkInvertColors.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.chkInvertColors.toolTipText")); // NOI18N

        Mnemonics.setLocalizedText(jLabel3, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jLabel3.text")); // NOI18N
        jLabel3.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jLabel3.toolTipText")); // NOI18N

        // Placeholder colour: load replaces each colour button's background with the stored value
        // before the panel is used.
        btnNavigationColor.setBackground(new Color(51, 153, 0));
        Mnemonics.setLocalizedText(btnNavigationColor, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.btnNavigationColor.text")); // NOI18N
        btnNavigationColor.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.btnNavigationColor.toolTipText")); // NOI18N
        btnNavigationColor.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        // With the content area left unfilled and the button opaque, the plain background colour
        // is what shows. That colour is the one the handler offers to the chooser and the one
        // store saves.
        btnNavigationColor.setContentAreaFilled(false);
        btnNavigationColor.setMaximumSize(new Dimension(7, 19));
        btnNavigationColor.setMinimumSize(new Dimension(7, 19));
        btnNavigationColor.setOpaque(true);
        btnNavigationColor.setPreferredSize(new Dimension(7, 19));
        btnNavigationColor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnNavigationColorActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(chkShowAnchorsOnPresentationDisplay, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.chkShowAnchorsOnPresentationDisplay.text")); // NOI18N
        chkShowAnchorsOnPresentationDisplay.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.chkShowAnchorsOnPresentationDisplay.toolTipText")); // NOI18N

        btnBackgroundColor.setBackground(new Color(0, 0, 0));
        Mnemonics.setLocalizedText(btnBackgroundColor, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.btnBackgroundColor.text")); // NOI18N
        btnBackgroundColor.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.btnBackgroundColor.toolTipText")); // NOI18N
        btnBackgroundColor.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        btnBackgroundColor.setContentAreaFilled(false);
        btnBackgroundColor.setMaximumSize(new Dimension(7, 19));
        btnBackgroundColor.setMinimumSize(new Dimension(7, 19));
        btnBackgroundColor.setOpaque(true);
        btnBackgroundColor.setPreferredSize(new Dimension(7, 19));
        btnBackgroundColor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnBackgroundColorActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(jLabel4, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jLabel4.text")); // NOI18N
        jLabel4.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jLabel4.toolTipText")); // NOI18N

        btnTargetDisplayBoundsColor.setBackground(new Color(51, 153, 0));
        Mnemonics.setLocalizedText(btnTargetDisplayBoundsColor, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.btnTargetDisplayBoundsColor.text")); // NOI18N
        btnTargetDisplayBoundsColor.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.btnTargetDisplayBoundsColor.toolTipText")); // NOI18N
        btnTargetDisplayBoundsColor.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        btnTargetDisplayBoundsColor.setContentAreaFilled(false);
        btnTargetDisplayBoundsColor.setOpaque(true);
        btnTargetDisplayBoundsColor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnTargetDisplayBoundsColorActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(jLabel5, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jLabel5.text")); // NOI18N
        jLabel5.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jLabel5.toolTipText")); // NOI18N

        cboDefaultTargetResolution.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.cboDefaultTargetResolution.toolTipText")); // NOI18N

        Mnemonics.setLocalizedText(chkShowNextAnchorOnPresentationDisplay, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.chkShowNextAnchorOnPresentationDisplay.text")); // NOI18N
        chkShowNextAnchorOnPresentationDisplay.setToolTipText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.chkShowNextAnchorOnPresentationDisplay.toolTipText")); // NOI18N

        // The General tab puts labels in one column and their controls in a second column that
        // stretches to Short.MAX_VALUE. The checkboxes sit below with a flexible gap at their
        // right.
        GroupLayout pnlGeneralLayout = new GroupLayout(pnlGeneral);
        pnlGeneral.setLayout(pnlGeneralLayout);
        pnlGeneralLayout.setHorizontalGroup(
            pnlGeneralLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(pnlGeneralLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlGeneralLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(pnlGeneralLayout.createSequentialGroup()
                        .addGroup(pnlGeneralLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel4)
                            .addComponent(jLabel5)
                            .addComponent(jLabel2)
                            .addComponent(jLabel3))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(pnlGeneralLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(btnNavigationColor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(cboDisplay, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(cboDefaultTargetResolution, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnTargetDisplayBoundsColor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btnBackgroundColor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(pnlGeneralLayout.createSequentialGroup()
                        .addGroup(pnlGeneralLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(chkShowNextAnchorOnPresentationDisplay)
                            .addComponent(chkShowAnchorsOnPresentationDisplay)
                            .addComponent(chkInvertColors))
                        .addGap(0, 22, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, each label shares a baseline row with its control, with fixed 18-pixel gaps
        // between rows. The background row aligns on TRAILING instead and fixes the button height
        // at 21.
        pnlGeneralLayout.setVerticalGroup(
            pnlGeneralLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(pnlGeneralLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlGeneralLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(cboDisplay, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlGeneralLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel5)
                    .addComponent(cboDefaultTargetResolution, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlGeneralLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnTargetDisplayBoundsColor)
                    .addComponent(jLabel4))
                .addGap(18, 18, 18)
                .addGroup(pnlGeneralLayout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jLabel2)
                    .addComponent(btnBackgroundColor, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(pnlGeneralLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnNavigationColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3))
                .addGap(19, 19, 19)
                .addComponent(chkInvertColors)
                .addGap(18, 18, 18)
                .addComponent(chkShowAnchorsOnPresentationDisplay)
                .addGap(18, 18, 18)
                .addComponent(chkShowNextAnchorOnPresentationDisplay)
                .addContainerGap(16, Short.MAX_VALUE))
        );

        tabDisplayOptions.addTab(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.pnlGeneral.TabConstraints.tabTitle"), pnlGeneral); // NOI18N

        Mnemonics.setLocalizedText(jLabel6, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jLabel6.text")); // NOI18N

        // The field starts with the bundle text. The constructor calls
        // updateAddAnchorNameButtonState afterwards because the document listener does not exist
        // yet at this point.
        txtNewAnchorName.setText(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.txtNewAnchorName.text")); // NOI18N

        // Icons load from the classpath by absolute resource path.
        btnAddAnchorName.setIcon(new ImageIcon(getClass().getResource("/org/valnefen/chordqueuefiletype/icons/add.png"))); // NOI18N
        Mnemonics.setLocalizedText(btnAddAnchorName, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.btnAddAnchorName.text")); // NOI18N
        btnAddAnchorName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddAnchorNameActionPerformed(evt);
            }
        });

        jScrollPane2.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.jScrollPane2.border.title"))); // NOI18N

        // Every list handler casts getModel() to DefaultListModel, so the list must keep a model
        // of that class.
        lstAnchorNames.setModel(new DefaultListModel<String>());
        jScrollPane2.setViewportView(lstAnchorNames);

        btnEditAnchorName.setIcon(new ImageIcon(getClass().getResource("/org/valnefen/chordqueuefiletype/icons/edit.png"))); // NOI18N
        Mnemonics.setLocalizedText(btnEditAnchorName, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.btnEditAnchorName.text")); // NOI18N
        btnEditAnchorName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditAnchorNameActionPerformed(evt);
            }
        });

        btnDeleteAnchorName.setIcon(new ImageIcon(getClass().getResource("/org/valnefen/chordqueuefiletype/icons/delete.png"))); // NOI18N
        Mnemonics.setLocalizedText(btnDeleteAnchorName, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.btnDeleteAnchorName.text")); // NOI18N
        btnDeleteAnchorName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeleteAnchorNameActionPerformed(evt);
            }
        });

        btnShiftAnchorNameDown.setIcon(new ImageIcon(getClass().getResource("/org/valnefen/chordqueuefiletype/icons/downarrow.png"))); // NOI18N
        Mnemonics.setLocalizedText(btnShiftAnchorNameDown, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.btnShiftAnchorNameDown.text")); // NOI18N
        btnShiftAnchorNameDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnShiftAnchorNameDownActionPerformed(evt);
            }
        });

        btnShiftAnchorNameUp.setIcon(new ImageIcon(getClass().getResource("/org/valnefen/chordqueuefiletype/icons/uparrow.png"))); // NOI18N
        Mnemonics.setLocalizedText(btnShiftAnchorNameUp, NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.btnShiftAnchorNameUp.text")); // NOI18N
        btnShiftAnchorNameUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnShiftAnchorNameUpActionPerformed(evt);
            }
        });

        // The Anchor Names tab places the entry label, text field and Add button in a row above
        // the list. The shift, edit and delete buttons are pushed to the right edge below it.
        GroupLayout pnlAnchorNamesLayout = new GroupLayout(pnlAnchorNames);
        pnlAnchorNames.setLayout(pnlAnchorNamesLayout);
        pnlAnchorNamesLayout.setHorizontalGroup(
            pnlAnchorNamesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(pnlAnchorNamesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlAnchorNamesLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(pnlAnchorNamesLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnShiftAnchorNameDown)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(btnShiftAnchorNameUp)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(btnEditAnchorName)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(btnDeleteAnchorName))
                    .addGroup(pnlAnchorNamesLayout.createSequentialGroup()
                        .addComponent(jLabel6)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(txtNewAnchorName)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btnAddAnchorName))
                    .addComponent(jScrollPane2, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 463, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlAnchorNamesLayout.setVerticalGroup(
            pnlAnchorNamesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(pnlAnchorNamesLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(pnlAnchorNamesLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(txtNewAnchorName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnAddAnchorName))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 247, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(pnlAnchorNamesLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(btnEditAnchorName)
                    .addComponent(btnDeleteAnchorName)
                    .addComponent(btnShiftAnchorNameDown)
                    .addComponent(btnShiftAnchorNameUp))
                .addContainerGap())
        );

        // The second tab is added after the first, so General is the tab shown first.
        tabDisplayOptions.addTab(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.pnlAnchorNames.TabConstraints.tabTitle"), pnlAnchorNames); // NOI18N

        add(tabDisplayOptions, BorderLayout.CENTER);

        tabDisplayOptions.getAccessibleContext().setAccessibleName(NbBundle.getMessage(PresentationDisplayPanel.class, "PresentationDisplayPanel.tabDisplayOptions.AccessibleContext.accessibleName")); // NOI18N
    }

    /**
     * Opens a chooser seeded with the button's current background. On OK it always applies the
     * chosen colour, but reports a change only when it differs from the old one; Cancel leaves
     * everything as it was.
     */
    private void btnNavigationColorActionPerformed(ActionEvent evt) {
        // The old colour is captured before the dialog so it can be compared with the choice
        // afterwards.
        Color currColor = btnNavigationColor.getBackground();
        JColorChooser colorChooser = new JColorChooser(btnNavigationColor.getBackground());
        DialogDescriptor dialogDesc = new DialogDescriptor(colorChooser, Bundle.LBL_ColorChooserNavigationAnchorColor());
        if (DialogDisplayer.getDefault().notify(dialogDesc) == DialogDescriptor.OK_OPTION) {
            btnNavigationColor.setBackground(colorChooser.getColor());
            // Color equality compares the packed ARGB value, so reselecting the same colour is not
            // reported as an edit.
            if (!Objects.equals(currColor, colorChooser.getColor())) {
                controller.changed();
            }
        }
    }

    /**
     * Same steps as the navigation colour handler, applied to the page background button.
     */
    private void btnBackgroundColorActionPerformed(ActionEvent evt) {
        Color currColor = btnBackgroundColor.getBackground();
        JColorChooser colorChooser = new JColorChooser(btnBackgroundColor.getBackground());
        DialogDescriptor dialogDesc = new DialogDescriptor(colorChooser, Bundle.LBL_ColorChooserBackgroundColor());
        if (DialogDisplayer.getDefault().notify(dialogDesc) == DialogDescriptor.OK_OPTION) {
            btnBackgroundColor.setBackground(colorChooser.getColor());
            if (!Objects.equals(currColor, colorChooser.getColor())) {
                controller.changed();
            }
        }
    }

    /**
     * Same steps as the navigation colour handler, applied to the target-display-bounds button.
     */
    private void btnTargetDisplayBoundsColorActionPerformed(ActionEvent evt) {
        Color currColor = btnTargetDisplayBoundsColor.getBackground();
        JColorChooser colorChooser = new JColorChooser(btnTargetDisplayBoundsColor.getBackground());
        DialogDescriptor dialogDesc = new DialogDescriptor(colorChooser, Bundle.LBL_ColorChooserTargetDisplayBoundsColor());
        if (DialogDisplayer.getDefault().notify(dialogDesc) == DialogDescriptor.OK_OPTION) {
            btnTargetDisplayBoundsColor.setBackground(colorChooser.getColor());
            if (!Objects.equals(currColor, colorChooser.getColor())) {
                controller.changed();
            }
        }
    }

    private void updateAddAnchorNameButtonState() {
        // Enables Add only for text holding at least one non-whitespace character. For example, "
        // " leaves it disabled. " Verse" enables it and is added exactly as typed, leading space
        // included.
        btnAddAnchorName.setEnabled(!txtNewAnchorName.getText().isEmpty() && !txtNewAnchorName.getText().matches("^\\s*$"));
    }

    /**
     * Keeps the buttons consistent with the lead selection so the handlers can assume a valid
     * index.
     */
    private void updateAnchorNameButtonState() {
        btnEditAnchorName.setEnabled(lstAnchorNames.getSelectedIndex() >= 0);
        btnDeleteAnchorName.setEnabled(lstAnchorNames.getSelectedIndex() >= 0);
        // Down needs a row below the selection. In a 3-item list, index 1 enables it and index 2
        // does not, so the handler's selIndex + 1 is always inside the list.
        btnShiftAnchorNameDown.setEnabled(lstAnchorNames.getSelectedIndex() >= 0 && lstAnchorNames.getSelectedIndex() < lstAnchorNames.getModel().getSize() - 1);
        // Up needs a row above the selection, so it is disabled at index 0 and when nothing is
        // selected (-1).
        btnShiftAnchorNameUp.setEnabled(lstAnchorNames.getSelectedIndex() > 0);
    }

    private void btnDeleteAnchorNameActionPerformed(ActionEvent evt) {
        // The selected rows are removed by index, last first, so a duplicate name elsewhere in the
        // list stays and the indices still to remove do not shift.
        int[] selIndices = lstAnchorNames.getSelectedIndices();
        for (int i = selIndices.length - 1; i >= 0; i--) {
            ((DefaultListModel) lstAnchorNames.getModel()).remove(selIndices[i]);
        }

        // Reported unconditionally; Delete is enabled only with a selection, so something has been
        // removed.
        controller.changed();
    }

    /**
     * Moves the selected name one row down by removing it and reinserting it one index higher. For
     * example, in [Intro, Verse, Chorus] with Verse selected, the list becomes [Intro, Chorus,
     * Verse] and index 2 is selected.
     */
    private void btnShiftAnchorNameDownActionPerformed(ActionEvent evt) {
        int selIndex = lstAnchorNames.getSelectedIndex();
        DefaultListModel listModel = (DefaultListModel) lstAnchorNames.getModel();
        // The value is read before removal because remove shifts the later rows up.
        String item = listModel.get(selIndex).toString();
        listModel.remove(selIndex);
        // After the removal, selIndex + 1 is at most the new size, which add accepts as an append
        // position.
        listModel.add(selIndex + 1, item);
        // Reselecting the moved row fires the selection listener, which re-evaluates which shift
        // buttons apply at the new position.
        lstAnchorNames.getSelectionModel().setSelectionInterval(selIndex + 1, selIndex + 1);

        controller.changed();
    }

    /**
     * Mirror of the shift-down handler. Up is enabled only for index 1 or higher, so selIndex - 1
     * is at least 0 both before and after the removal.
     */
    private void btnShiftAnchorNameUpActionPerformed(ActionEvent evt) {
        int selIndex = lstAnchorNames.getSelectedIndex();
        DefaultListModel listModel = (DefaultListModel) lstAnchorNames.getModel();
        String item = listModel.get(selIndex).toString();
        listModel.remove(selIndex);
        listModel.add(selIndex - 1, item);
        lstAnchorNames.getSelectionModel().setSelectionInterval(selIndex - 1, selIndex - 1);

        controller.changed();
    }

    /**
     * Shows a one-field dialog holding the selected name. On OK it writes the text back into the
     * same row, even when unchanged, and reports a change only if the text differs.
     */
    private void btnEditAnchorNameActionPerformed(ActionEvent evt) {
        int selIndex = lstAnchorNames.getSelectedIndex();
        // Reached only with a selection: the Edit button and the double-click path both require a
        // selected index of 0 or more.
        String currValue = lstAnchorNames.getSelectedValue().toString();
        JTextField editField = new JTextField(currValue, 10);
        DialogDescriptor dd = new DialogDescriptor(editField, "Edit Anchor Name");
        // Cancel or closing the dialog keeps the old name and reports nothing.
        if (DialogDisplayer.getDefault().notify(dd) == DialogDescriptor.OK_OPTION) {
            ((DefaultListModel) lstAnchorNames.getModel()).setElementAt(editField.getText(), selIndex);
            if (!Objects.equals(currValue, editField.getText())) {
                controller.changed();
            }
        }
    }

    /**
     * Appends the typed name to the end of the list without trimming, so duplicates and
     * surrounding spaces are kept. It then clears the field, which disables Add again through the
     * document listener.
     */
    private void btnAddAnchorNameActionPerformed(ActionEvent evt) {
        ((DefaultListModel) lstAnchorNames.getModel()).addElement(txtNewAnchorName.getText());
        txtNewAnchorName.setText("");
        controller.changed();
    }

    /**
     * Replaces the combo box entries with one wrapper per screen device reported by the local
     * graphics environment, in that order. If anything throws, the stack trace is printed and the
     * box keeps whatever devices were added before the failure.
     */
    private void populateDisplayDevices() {
        try {
            // Clearing first keeps repeated loads from listing each device twice.
            cboDisplay.removeAllItems();
            for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                DisplayDeviceWrapper wrapper = new DisplayDeviceWrapper(device);
                cboDisplay.addItem(wrapper);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Load the persisted preferences
     */
    void load() {
        // Suppresses the combo-box change reports until the controls hold the stored values again.
        eventsEnabled = false;
        // Reads each value once with a default: an empty display id means no display was chosen.
        // The colours are six-digit hex strings, and the three flags default to true.
        String display = NbPreferences.forModule(PresentationDisplayPanel.class).get(DisplayConfigurationProperties.PROP_PRESENTATION_DISPLAY, "");
        // parseInt with radix 16 reads these later. For example, "00FF00" becomes 0x00FF00, which
        // Color(int) splits into red 0, green 255 and blue 0. A stored value that is not hex makes
        // parseInt throw NumberFormatException out of load.
        String backgroundColor = NbPreferences.forModule(PresentationDisplayPanel.class).get(DisplayConfigurationProperties.PROP_PAGE_BACKGROUND_COLOR, "000000");
        String anchorColor = NbPreferences.forModule(PresentationDisplayPanel.class).get(DisplayConfigurationProperties.PROP_NAVIGATION_ANCHOR_COLOR, "00FF00");
        String targetDisplayColor = NbPreferences.forModule(PresentationDisplayPanel.class).get(DisplayConfigurationProperties.PROP_TARGET_DISPLAY_BOUNDS_COLOR, "FFFF00");
        String defaultTargetResolution = NbPreferences.forModule(PresentationDisplayPanel.class).get(DisplayConfigurationProperties.PROP_DEFAULT_TARGET_RESOLUTION, "1024x768");
        boolean invertTextColors = NbPreferences.forModule(PresentationDisplayPanel.class).getBoolean(DisplayConfigurationProperties.PROP_INVERT_COLORS, true);
        boolean displayAnchorsOnPresentation = NbPreferences.forModule(PresentationDisplayPanel.class).getBoolean(DisplayConfigurationProperties.PROP_DISPLAY_ANCHORS_ON_PRESENTATION, true);
        boolean displayNextAnchorOnPresentation = NbPreferences.forModule(PresentationDisplayPanel.class).getBoolean(DisplayConfigurationProperties.PROP_DISPLAY_NEXT_ANCHOR_ON_PRESENTATION, true);

        // Filling the empty box can select its first device, so the selection is cleared next. The
        // loop below then leaves nothing selected when the stored id matches no current device.
        populateDisplayDevices();
        cboDisplay.setSelectedIndex(-1);

        // loop through avail displays and try and find a match
        if (!display.isEmpty()) {
            // Compares each device's id string with the stored one and selects the first match.
            // store writes the same id string, so a display keeps its selection across sessions
            // while it is still attached.
            for (int i = 0; i < cboDisplay.getItemCount(); i++) {
                DisplayDeviceWrapper wrapper = (DisplayDeviceWrapper) cboDisplay.getItemAt(i);
                if (wrapper.getDevice().getIDstring().equals(display)) {
                    cboDisplay.setSelectedIndex(i);
                    break;
                }
            }
        } else {
            // no display preference, so default to the first
            cboDisplay.setSelectedIndex(0);
        }

        // On a non-editable combo box, a value absent from the resolution list leaves the current
        // selection unchanged.
        cboDefaultTargetResolution.setSelectedItem(defaultTargetResolution);
        // Each hex string is turned into a packed RGB int and then a Color shown as the button
        // background. store converts it back to hex from the same background.
        btnBackgroundColor.setBackground(new Color(Integer.parseInt(backgroundColor, 16)));
        btnNavigationColor.setBackground(new Color(Integer.parseInt(anchorColor, 16)));
        btnTargetDisplayBoundsColor.setBackground(new Color(Integer.parseInt(targetDisplayColor, 16)));
        chkInvertColors.setSelected(invertTextColors);
        chkShowAnchorsOnPresentationDisplay.setSelected(displayAnchorsOnPresentation);
        chkShowNextAnchorOnPresentationDisplay.setSelected(displayNextAnchorOnPresentation);

        // The list is emptied before refilling, so calling load twice does not duplicate names.
        DefaultListModel listModel = (DefaultListModel) lstAnchorNames.getModel();
        listModel.removeAllElements();
        // Refills the list from DisplayConfigurationProperties.getDefaultAnchorNames() rather than
        // reading PROP_DEFAULT_ANCHOR_NAMES from this module's preferences.
        for (String anchorName : DisplayConfigurationProperties.getDefaultAnchorNames()) {
            listModel.addElement(anchorName);
        }

        // Re-enabled only at the end, after every combo box has its final selection.
        eventsEnabled = true;
    }

    /**
     * Persist the preferences
     */
    void store() {
        // A selected index of -1 means no display, which is saved as the empty string. load reads
        // that empty string back as no preference and picks the first device.
        if (cboDisplay.getSelectedIndex() >= 0) {
            DisplayDeviceWrapper wrapper = (DisplayDeviceWrapper) cboDisplay.getSelectedItem();
            NbPreferences.forModule(PresentationDisplayPanel.class).put(DisplayConfigurationProperties.PROP_PRESENTATION_DISPLAY, wrapper.getDevice().getIDstring());
        } else {
            NbPreferences.forModule(PresentationDisplayPanel.class).put(DisplayConfigurationProperties.PROP_PRESENTATION_DISPLAY, "");
        }

        // getSelectedItem() is read without a null check here.
        NbPreferences.forModule(PresentationDisplayPanel.class).put(DisplayConfigurationProperties.PROP_DEFAULT_TARGET_RESOLUTION, cboDefaultTargetResolution.getSelectedItem().toString());

        // Writes each channel as two lowercase hex digits. For example, red 51, green 153 and blue
        // 0 become "339900", which load's radix-16 parseInt reads back to the same colour.
        NbPreferences.forModule(PresentationDisplayPanel.class).put(DisplayConfigurationProperties.PROP_PAGE_BACKGROUND_COLOR,
                String.format("%1$02x%2$02x%3$02x",
                        btnBackgroundColor.getBackground().getRed(),
                        btnBackgroundColor.getBackground().getGreen(),
                        btnBackgroundColor.getBackground().getBlue()));

        NbPreferences.forModule(PresentationDisplayPanel.class).put(DisplayConfigurationProperties.PROP_NAVIGATION_ANCHOR_COLOR,
                String.format("%1$02x%2$02x%3$02x",
                        btnNavigationColor.getBackground().getRed(),
                        btnNavigationColor.getBackground().getGreen(),
                        btnNavigationColor.getBackground().getBlue()));

        NbPreferences.forModule(PresentationDisplayPanel.class).put(DisplayConfigurationProperties.PROP_TARGET_DISPLAY_BOUNDS_COLOR,
                String.format("%1$02x%2$02x%3$02x",
                        btnTargetDisplayBoundsColor.getBackground().getRed(),
                        btnTargetDisplayBoundsColor.getBackground().getGreen(),
                        btnTargetDisplayBoundsColor.getBackground().getBlue()));

        // The three checkbox states are written as booleans under their own keys, matching the
        // getBoolean reads in load.
        NbPreferences.forModule(PresentationDisplayPanel.class).putBoolean(DisplayConfigurationProperties.PROP_INVERT_COLORS, chkInvertColors.isSelected());

        NbPreferences.forModule(PresentationDisplayPanel.class).putBoolean(DisplayConfigurationProperties.PROP_DISPLAY_ANCHORS_ON_PRESENTATION, chkShowAnchorsOnPresentationDisplay.isSelected());

        NbPreferences.forModule(PresentationDisplayPanel.class).putBoolean(DisplayConfigurationProperties.PROP_DISPLAY_NEXT_ANCHOR_ON_PRESENTATION, chkShowNextAnchorOnPresentationDisplay.isSelected());

        // Joins the names in list order with "|" between entries and none after the last. For
        // example, [Intro, Verse, Chorus] gives "Intro|Verse|Chorus", one name gives just that
        // name, and an empty list gives "".
        StringBuilder anchorNamesString = new StringBuilder();
        for (int i = 0; i < lstAnchorNames.getModel().getSize(); i++) {
            anchorNamesString.append(lstAnchorNames.getModel().getElementAt(i));
            if (i < lstAnchorNames.getModel().getSize() - 1) {
                anchorNamesString.append("|");
            }
        }
        // A name that itself contains "|" is written unchanged, so anything splitting on that
        // separator would see it as two names.
        NbPreferences.forModule(PresentationDisplayPanel.class).put(DisplayConfigurationProperties.PROP_DEFAULT_ANCHOR_NAMES, anchorNamesString.toString());
    }

    /**
     * Are the settings valid? At this point there nothing to validate
     *
     * @return true
     */
    boolean valid() {
        // Nothing is checked: every state the controls can reach is accepted.
        return true;
    }
}
