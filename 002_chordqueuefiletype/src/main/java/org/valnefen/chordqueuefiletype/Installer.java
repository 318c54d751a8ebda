package org.valnefen.chordqueuefiletype;

import java.awt.Color;
import java.util.prefs.PreferenceChangeEvent;

import org.icepdf.core.util.ColorUtil;
import org.icepdf.core.util.GraphicsRenderingHints;
import org.valnefen.chordqueuefiletype.option.PresentationDisplayPanel;
import org.valnefen.chordqueuefiletype.option.DisplayConfigurationProperties;
import org.openide.modules.ModuleInstall;
import org.openide.util.NbPreferences;

/**
 * Applies the PDF display options when the module is restored and whenever
 * the presentation display preferences change.
 */
public class Installer extends ModuleInstall {

    /**
     * These are JVM-wide system properties, so every document view in the process sees the same
     * values.
     */
    @Override
    public void restored() {
        //set background to a white as a default
        System.getProperties().setProperty("org.icepdf.core.screen.background"
                , "VALUE_DRAW_WHITE_BACKGROUND");
        System.getProperties().setProperty("org.icepdf.core.views.mousewheelzoom.enabled"
                , "false");

        updatePDFDisplayOptions();

        // Only the two keys read in updatePDFDisplayOptions trigger a refresh. The case labels
        // must stay identical to those keys.
        NbPreferences.forModule(PresentationDisplayPanel.class).addPreferenceChangeListener((PreferenceChangeEvent evt) -> {
            switch (evt.getKey()) {
                case DisplayConfigurationProperties.PROP_PAGE_BACKGROUND_COLOR:
                case DisplayConfigurationProperties.PROP_INVERT_COLORS:
                    updatePDFDisplayOptions();
                    break;
               default:
                   break;
            }
        });

    }

    private void updatePDFDisplayOptions() {

        // The stored colour is six hex digits without '#'. It defaults to 000000, and invert
        // defaults to true.
        final String backgroundColor =
                NbPreferences.forModule(PresentationDisplayPanel.class).get(
                        DisplayConfigurationProperties.PROP_PAGE_BACKGROUND_COLOR, "000000");
        final boolean invertTextColors =
                NbPreferences.forModule(PresentationDisplayPanel.class).getBoolean(
                        DisplayConfigurationProperties.PROP_INVERT_COLORS, true);

        System.getProperties().setProperty("org.icepdf.core.views.background.color"
                , "#" + backgroundColor);

        //Set background for a document
        System.getProperties().setProperty("org.icepdf.core.views.page.paper.color"
                , "#" + backgroundColor);

        // Annotation colours use the complement of the page background so they stay distinct from
        // it. ICEpdf 6.1.2 paints every page white (it has no page colour hint), so that is black.
        String colorStr = ColorUtil.convertColorToRGB(Color.BLACK);

        //Set line annotation colors
        System.getProperties().setProperty("org.icepdf.core.views.page.annotation.line.stroke.color"
                , colorStr);
        System.getProperties().setProperty("org.icepdf.core.views.page.annotation.line.fill.color"
                , colorStr);

        System.getProperties().setProperty(
                "org.icepdf.core.views.page.annotation.squareCircle.stroke.color"
                , colorStr);
        System.getProperties().setProperty(
                "org.icepdf.core.views.page.annotation.squareCircle.fill.color"
                , colorStr);

        System.getProperties().setProperty(
                "org.icepdf.core.views.page.annotation.freeText.font.color"
                , colorStr);
        System.getProperties().setProperty(
                "org.icepdf.core.views.page.annotation.freeText.fill.color"
                , colorStr);
        System.getProperties().setProperty(
                "org.icepdf.core.views.page.annotation.freeText.font.size"
                , "24");

        System.getProperties().setProperty(
                "org.icepdf.core.views.page.annotation.ink.line.color"
                , colorStr);

        //annotation selection
        System.getProperties().setProperty(
                "org.icepdf.core.views.page.annotation.select.color"
                , colorStr);
        //annotation outline
        System.getProperties().setProperty(
                "org.icepdf.core.views.page.annotation.outline.color"
                , colorStr);
        System.getProperties().setProperty(
                "org.icepdf.core.views.page.annotation.outline.colorResize"
                , colorStr);
        //highlight annotation
        System.getProperties().setProperty(
                "org.icepdf.core.views.page.annotation.highlight.color"
                , colorStr);
        System.getProperties().setProperty(
                "org.icepdf.core.views.page.annotation.highlight.alpha"
                , "0.4");

        System.getProperties().setProperty(
                "org.icepdf.core.font.basefont"
                , "SansSerif");

        // ICEpdf 6.1.2 has no colour inversion hint, so invertTextColors is read but not applied.
        // Its hints re-read the screen background property set in restored.
        GraphicsRenderingHints.getDefault().reset();
    }
}
