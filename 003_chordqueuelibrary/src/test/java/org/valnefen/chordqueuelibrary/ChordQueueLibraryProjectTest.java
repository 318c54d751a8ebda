/*
 * Builds two folders in an in-memory filesystem and checks that ProjectManager recognizes only the
 * one holding songs as a ChordQueueLibraryProject, and that its chordqueues group is exactly that
 * songs folder.
 */
package org.valnefen.chordqueuelibrary;

import org.junit.Test;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.api.project.SourceGroup;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

import static org.junit.Assert.*;

public class ChordQueueLibraryProjectTest {

    @Test
    public void folderWithSongsIsProjectWhoseChordQueuesGroupIsSongs() throws Exception {
        FileObject root = FileUtil.createMemoryFileSystem().getRoot();
        FileObject library = root.createFolder("library");
        FileObject songs = library.createFolder("songs");
        FileObject other = root.createFolder("other");
        // A folder holding only a differently named subfolder must not count as a library.
        other.createFolder("sets");

        assertNull(ProjectManager.getDefault().findProject(other));
        Project project = ProjectManager.getDefault().findProject(library);
        assertTrue(project instanceof ChordQueueLibraryProject);

        SourceGroup[] groups = ProjectUtils.getSources(project).getSourceGroups("chordqueues");
        // Exactly one group shows that no other folder is exposed under this type.
        assertEquals(1, groups.length);
        assertEquals(songs, groups[0].getRootFolder());
    }
}
