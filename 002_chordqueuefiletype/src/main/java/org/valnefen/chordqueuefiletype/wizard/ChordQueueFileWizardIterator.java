/*
 * Drives a one-step new-file wizard that creates a chord queue. getPanels builds, once, a target
 * chooser over the project's "chordqueues" source groups with ChordQueueFileWizardPanel beneath
 * it, and marks it with the step list of the surrounding template wizard. initialize must run
 * before anything else, because building the panels and the steps reads the stored descriptor. On
 * Finish, instantiate writes a .cdq from the bundled template and copies the PDF from the URI the
 * panel stored, both into the chosen folder under one base name.
 */
package org.valnefen.chordqueuefiletype.wizard;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.valnefen.chordqueuefiletype.ChordQueueDataObject;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.api.project.Sources;
import org.netbeans.api.templates.TemplateRegistration;
import org.netbeans.spi.project.ui.templates.support.Templates;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

@TemplateRegistration(folder = "ChordQueue", id = "ChordQueueFile", category = "chordqueue",
        displayName = "#ChordQueueFileWizardIterator_displayName",
        iconBase = "org/valnefen/chordqueuefiletype/icons/note.png")
public final class ChordQueueFileWizardIterator implements WizardDescriptor.InstantiatingIterator<WizardDescriptor> {

    private int index;
    private WizardDescriptor wizard;

    private List<WizardDescriptor.Panel<WizardDescriptor>> panels;
    /**
     * Guards panels, so that building in getPanels and clearing in uninitialize do not interleave.
     */
    private final Object        lock  =  new Object();

    private List<WizardDescriptor.Panel<WizardDescriptor>> getPanels() {
        synchronized(lock) {
            if (panels == null) {
                panels = new ArrayList<WizardDescriptor.Panel<WizardDescriptor>>();
                Project proj = Templates.getProject(wizard);
                Sources sources = ProjectUtils.getSources(proj);
                Templates.SimpleTargetChooserBuilder targetChooser = Templates.buildSimpleTargetChooser(proj, sources.getSourceGroups("chordqueues"));

                // Default target name
                Templates.setTargetName(wizard, "song.pdf");

                targetChooser.bottomPanel(new ChordQueueFileWizardPanel());
                panels.add(targetChooser.create());

                // createSteps calls getPanels again from here. The lock is reentrant and panels is
                // already set, so the inner call returns the one-panel list rather than building
                // anew.
                String[] steps = createSteps();
                for (int i = 0; i < panels.size(); i++) {
                    Component c = panels.get(i).getComponent();
                    if (steps[i] == null) {
                        // Default step name to component name of panel.
                        steps[i] = c.getName();
                    }
                    // Wizard client properties can only be set on Swing components. Any other
                    // component keeps its default look.
                    if (c instanceof JComponent) { // assume Swing components
                        JComponent jc = (JComponent) c;
                        // Sets step number of a component
                        jc.putClientProperty(WizardDescriptor.PROP_CONTENT_SELECTED_INDEX, i);
                        // Sets steps names for a panel
                        jc.putClientProperty(WizardDescriptor.PROP_CONTENT_DATA, steps);
                        // Turns on auto-wizard style
                        jc.putClientProperty(WizardDescriptor.PROP_AUTO_WIZARD_STYLE, true);
                        // Shows the list of steps
                        jc.putClientProperty(WizardDescriptor.PROP_CONTENT_DISPLAYED, true);
                        // Turns on numbering of all steps
                        jc.putClientProperty(WizardDescriptor.PROP_CONTENT_NUMBERED, true);
                    }
                }
            }
        }
        return panels;
    }

    @Override
    public Set<?> instantiate() throws IOException {
        // Creates both the .cdq file from the template and a copy of the referenced PDF next to it.
        boolean cancelled = wizard.getValue() != WizardDescriptor.FINISH_OPTION;

        if (! cancelled) {
            FileObject cdqOutFile = null;
            FileObject pdfOutFile = null;
            try {
                    FileObject folder = Templates.getTargetFolder(wizard);
                    String targetName = Templates.getTargetName(wizard);

                    // A name typed without the extension gets one, so "song" becomes "song.pdf".
                    if (! targetName.endsWith(".pdf"))
                        targetName += ".pdf";

                    // replaceAll swaps every ".pdf" in the name, not just the last one.
                    // "my.pdfnotes.pdf" would become "my.cdqnotes.cdq".
                    cdqOutFile = folder.createData(targetName.replaceAll("\\.pdf", ".cdq"));
                    pdfOutFile = folder.createData(targetName);
                    // The panel stores this URI in storeSettings, and it is null if no entry ever
                    // parsed. A null makes toURL throw below, which leads to the cleanup path.
                    URI pdfURI = (URI) wizard.getProperty(ChordQueueFileWizardPanel.PROP_PDF_URI_REFERENCE);
                    try (OutputStream cdqOutStream = cdqOutFile.getOutputStream()){
                        // The template is resolved relative to ChordQueueDataObject's package.
                        try (InputStream cdqStream = ChordQueueDataObject.class.getResourceAsStream("ChordQueueTemplate.cdq")) {
                            FileUtil.copy(cdqStream, cdqOutStream);
                        }
                    }
                    try (OutputStream pdfOutStream = pdfOutFile.getOutputStream()){
                        try (InputStream pdfStream = pdfURI.toURL().openStream()) {
                            FileUtil.copy(pdfStream, pdfOutStream);
                        }
                    }
                    // The refresh makes the folder pick up the files written through the streams.
                    folder.refresh();
                    // Only the .cdq is returned as the created object. The PDF sits beside it
                    // under the same base name.
                    return Collections.singleton(cdqOutFile);
            } catch (Exception e) {
                // The files made so far are removed, the pdf first so that no lone pdf gets a new
                // cdq from the loader. The user is told, and the wizard stays open.
                for (FileObject made : new FileObject[]{pdfOutFile, cdqOutFile}) {
                    // An entry is null when its createData never ran or threw.
                    if (made != null) {
                        made.delete();
                    }
                }
                DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(e.getLocalizedMessage(), NotifyDescriptor.ERROR_MESSAGE));
                // Rethrowing reports the failed instantiate to the wizard.
                throw new IOException(e.getLocalizedMessage(), e);
            }
        }

        // A cancelled run returns an empty set, so nothing is opened.
        return Collections.emptySet();
    }

    @Override
    public void initialize(WizardDescriptor wizard) {
        // getPanels and createSteps read this descriptor, so it must be set before the first panel
        // is requested.
        this.wizard = wizard;
    }

    @Override
    public void uninitialize(WizardDescriptor wizard) {
        synchronized(lock) {
            // Clearing the list makes the next getPanels build a fresh target chooser and panel.
            panels = null;
        }
    }

    @Override
    public WizardDescriptor.Panel<WizardDescriptor> current() {
        return getPanels().get(index);
    }

    @Override
    public String name() {
        // With the single panel at index 0, this gives "1. from 1".
        return index + 1 + ". from " + getPanels().size();
    }

    @Override
    public boolean hasNext() {
        // With only one panel this is false, so the wizard offers Finish at once.
        return index < getPanels().size() - 1;
    }

    @Override
    public boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public void nextPanel() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        index++;
    }

    @Override
    public void previousPanel() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        index--;
    }

    // The set of panels never changes, so no listeners are needed.
    @Override
    public void addChangeListener(ChangeListener l) {}
    @Override
    public void removeChangeListener(ChangeListener l) {}

    // Keeps the steps which were there before this wizard was instantiated.
    private String[] createSteps() {
        String[] beforeSteps = (String[]) wizard.getProperty(WizardDescriptor.PROP_CONTENT_DATA);
        assert beforeSteps != null : "This wizard may only be used embedded in the template wizard";
        // The last of the earlier steps is replaced by this wizard's panels. For example, two
        // earlier steps and one panel give two entries: the first earlier step, then the panel's
        // name.
        String[] res = new String[(beforeSteps.length - 1) + getPanels().size()];
        for (int i = 0; i < res.length; i++) {
            if (i < beforeSteps.length - 1) {
                res[i] = beforeSteps[i];
            } else {
                // Offsetting by the number of kept steps maps i to a panel index. With two earlier
                // steps, i = 1 maps to panel 0.
                res[i] = getPanels().get(i - beforeSteps.length + 1).getComponent().getName();
            }
        }
        return res;
    }
}
