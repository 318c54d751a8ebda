/*
 * On module restore, loads log4j properties from the config filesystem entry
 * LoggerConfig/log4j.properties and applies them to log4j.
 */
package org.valnefen.log4j;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {

    @Override
    public void restored() {
        try {
            // Set up logging from the module's log4j properties file
            FileObject log4jPropsFile = FileUtil.getConfigRoot().getFileObject("LoggerConfig/log4j.properties");
            Properties props = new Properties();
            // If the entry is absent, getFileObject returns null and this call throws, which the
            // outer catch absorbs.
            try (InputStream in = log4jPropsFile.getInputStream()) {
                props.load(in);
            }
            PropertyConfigurator.configure(props);
        } catch (Exception e) {
            // Any failure is logged only at debug level, so module startup continues with log4j's
            // prior configuration.
            Logger.getLogger(this.getClass()).debug(e);
        }

    }
}
