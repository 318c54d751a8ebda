/*
 * Treats any folder that contains a songs subfolder as a NetBeans project and supplies that
 * project's services. The registered Factory checks for the folder and builds the project. At
 * construction the project fixes its lookup to hold itself and four helpers: project information,
 * Sources that expose the songs folder as the single "chordqueues" group, a logical view whose one
 * child wraps that folder, and the template lists for the New File wizard. Sources and the logical
 * view look up the songs folder again on each call rather than caching it, and saving stores
 * nothing.
 */
package org.valnefen.chordqueuelibrary;

import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.event.ChangeListener;

import org.valnefen.chordqueuelibrary.nodes.SongsNode;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.netbeans.spi.project.support.GenericSources;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.netbeans.spi.project.ui.PrivilegedTemplates;
import org.netbeans.spi.project.ui.RecommendedTemplates;
import org.netbeans.spi.project.ui.support.CommonProjectActions;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ServiceProvider;

/**
 * A song queue library: a folder holding a "songs" folder. Its Sources give that folder as the one
 * group of type "chordqueues", where the chord queue wizard creates songs.
 */
public class ChordQueueLibraryProject implements Project {

    /**
     * Name of the subfolder that marks a library; Factory.isProject tests for it, and it is also
     * the source group's internal name.
     */
    private static final String SONGS_FOLDER = "songs";
    /**
     * Source group type for which getSourceGroups returns the songs folder; a request for any
     * other type gets an empty array.
     */
    private static final String SOURCES_TYPE_CHORDQUEUES = "chordqueues";

    /**
     * Used both for ProjectInformation.getIcon and as the icon base of the logical view's root
     * node.
     */
    private static final String PROJECT_ICON_PATH =
              "org/valnefen/chordqueuelibrary/icons/songqueue.png";

    private final FileObject projectDirectory;
    private final Lookup lookup;

    ChordQueueLibraryProject(FileObject projectDirectory) {
        this.projectDirectory = projectDirectory;
        // Lookups.fixed keeps this content unchangeable after construction. Info, SongSources and
        // LogicalView are inner classes, so they reach projectDirectory through this instance;
        // SongTemplates is static because it needs no project state.
        this.lookup = Lookups.fixed(this, new Info(), new SongSources(), new LogicalView(), new SongTemplates());
    }

    @Override
    public FileObject getProjectDirectory() {
        return projectDirectory;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    private FileObject getSongsFolder() {
        // Returns null when there is no songs entry under the project directory; getSourceGroups
        // turns that into an empty array.
        return projectDirectory.getFileObject(SONGS_FOLDER);
    }

    /**
     * Registered in the default lookup so that ProjectManager asks it about each directory it is
     * checking.
     */
    @ServiceProvider(service = ProjectFactory.class)
    public static final class Factory implements ProjectFactory {

        @Override
        public boolean isProject(FileObject projectDirectory) {
            FileObject songs = projectDirectory.getFileObject(SONGS_FOLDER);
            // A plain file named songs does not qualify; the entry must exist and be a folder.
            return songs != null && songs.isFolder();
        }

        @Override
        public Project loadProject(FileObject projectDirectory, ProjectState state) throws IOException {
            // Returning null tells ProjectManager that this factory does not own the directory,
            // which leaves a folder without songs to other factories.
            return isProject(projectDirectory) ? new ChordQueueLibraryProject(projectDirectory) : null;
        }

        @Override
        public void saveProject(Project project) throws IOException {
            // Nothing is stored besides the folders themselves.
        }
    }

    private final class Info implements ProjectInformation {

        @Override
        public String getName() {
            // The directory's name with its extension serves as both the name and the display
            // name.
            return projectDirectory.getNameExt();
        }

        @Override
        public String getDisplayName() {
            return getName();
        }

        @Override
        public Icon getIcon() {
            // The false argument asks ImageUtilities not to look for a localized variant of the
            // image.
            return ImageUtilities.loadImageIcon(PROJECT_ICON_PATH, false);
        }

        @Override
        public Project getProject() {
            return ChordQueueLibraryProject.this;
        }

        /**
         * Listeners are accepted but never stored, so none is ever notified.
         */
        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }
    }

    private final class SongSources implements Sources {

        @Override
        public SourceGroup[] getSourceGroups(String type) {
            FileObject songs = getSongsFolder();
            // Example: a request for "java", or for "chordqueues" after the songs folder is gone,
            // yields an empty array in both cases.
            if (!SOURCES_TYPE_CHORDQUEUES.equals(type) || songs == null) {
                return new SourceGroup[0];
            }
            // GenericSources.group names the group after SONGS_FOLDER and takes its display label
            // from SongsNode's bundle. The two null arguments give the group no icon and no opened
            // icon.
            return new SourceGroup[] { GenericSources.group(ChordQueueLibraryProject.this, songs, SONGS_FOLDER,
                    NbBundle.getMessage(SongsNode.class, "LBL_SongsFolder"), null, null) };
        }

        /**
         * The group list is computed on every call, and no change is ever announced to listeners.
         */
        @Override
        public void addChangeListener(ChangeListener listener) {
        }

        @Override
        public void removeChangeListener(ChangeListener listener) {
        }
    }

    private final class LogicalView implements LogicalViewProvider {

        @Override
        public Node createLogicalView() {
            // A Children.Array lets the single child be added after the songs node has been built.
            Children.Array children = new Children.Array();
            try {
                // The folder's own data node is wrapped, so SongsNode shows the real files beneath
                // it.
                Node songs = DataObject.find(getSongsFolder()).getNodeDelegate();
                children.add(new Node[] { new SongsNode(songs, ChordQueueLibraryProject.this) });
            } catch (DataObjectNotFoundException ex) {
                // If no data object is found, the error is reported and the root is still
                // returned, only without children.
                Exceptions.printStackTrace(ex);
            }
            // Placing the project in the root's lookup lets project actions such as Close Project
            // tell which project the node stands for.
            AbstractNode root = new AbstractNode(children, Lookups.singleton(ChordQueueLibraryProject.this)) {
                @Override
                public Action[] getActions(boolean context) {
                    // The null entry becomes a separator between New File and Close Project in the
                    // popup menu.
                    return new Action[] {
                        CommonProjectActions.newFileAction(),
                        null,
                        CommonProjectActions.closeProjectAction() };
                }
            };
            // The root takes the directory name, the same value Info.getName returns.
            root.setName(projectDirectory.getNameExt());
            root.setIconBaseWithExtension(PROJECT_ICON_PATH);
            return root;
        }

        @Override
        public Node findPath(Node root, Object target) {
            // Null tells callers that this view has no node for the target object.
            return null;
        }
    }

    private static final class SongTemplates implements RecommendedTemplates, PrivilegedTemplates {

        @Override
        public String[] getRecommendedTypes() {
            // The New File wizard uses this category to choose which templates to offer for this
            // project.
            return new String[] { "chordqueue" };
        }

        @Override
        public String[] getPrivilegedTemplates() {
            // This path into the Templates folder puts the chord queue template directly in the
            // project's New File menu.
            return new String[] { "Templates/ChordQueue/ChordQueueFile" };
        }
    }
}
