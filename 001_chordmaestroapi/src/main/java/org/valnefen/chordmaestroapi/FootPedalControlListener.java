/*
 * Turns MIDI messages from a user-chosen input device into named navigation commands. A single
 * shared instance reads the device name and one message pattern per command from user preferences.
 * It opens that device and attaches itself as the receiver of the device's transmitter. Each
 * incoming short message is reduced to a channel:command:data1:data2 string and looked up in the
 * pattern map; a match fires a property change named after the command on the AWT event thread.
 * Preference changes rebuild the map or switch the device while running.
 */
package org.valnefen.chordmaestroapi;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Objects;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

import org.valnefen.chordmaestroapi.option.MidiConfigurationPanel;
import org.valnefen.chordmaestroapi.option.MidiConfigurationProperties;
import org.valnefen.chordmaestroapi.services.MidiProviderService;
import org.openide.util.Lookup;

public class FootPedalControlListener implements Receiver, PreferenceChangeListener {
  
  public static final String COMMAND_NEXT_SONG = "org.valnefen.chordmaestroapi.CommandNextSong";
  
  public static final String COMMAND_SCROLL_DOWN = "org.valnefen.chordmaestroapi.CommandScrollDown";
  
  public static final String COMMAND_SCROLL_UP = "org.valnefen.chordmaestroapi.CommandScrollUp";
  
  public static final String COMMAND_PREV_ANCHOR = "org.valnefen.chordmaestroapi.CommandPrevAnchor";
  
  public static final String COMMAND_NEXT_ANCHOR = "org.valnefen.chordmaestroapi.CommandNextAnchor";
  
  public static final String COMMAND_FIRST_ANCHOR = "org.valnefen.chordmaestroapi.CommandFirstAnchor";
  
  public static final String COMMAND_LAST_ANCHOR = "org.valnefen.chordmaestroapi.CommandLastAnchor";
  
  
  /**
   * Declared ahead of instance so it is already looked up when the constructor calls
   * findControlPort during class initialization.
   */
  private static MidiProviderService MIDI_SEQUENCER_SERVICE = Lookup.getDefault().lookup(MidiProviderService.class);
  
  private static final FootPedalControlListener instance = new FootPedalControlListener();
  
  /**
   * Maps a pattern key to a command name; rebuilt whole by updateCommandMappings and read in send
   * under the same monitor.
   */
  private HashMap<CommandData, String> commandMap;
  
  private MidiDevice midiDevice;
  
  private Transmitter transmitter;
  
  /**
   * Command listeners register here; the property name of each event is one of the COMMAND
   * constants.
   */
  private PropertyChangeSupport propChangeSupport = new PropertyChangeSupport(this);
  
  public static FootPedalControlListener getInstance() {
    return instance;
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propChangeSupport.addPropertyChangeListener(listener);
  }
  
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propChangeSupport.removePropertyChangeListener(listener);
  }
  
  /**
   * Loads the mappings and opens the device before registering for preference changes. The
   * listener node and the node the update methods read come from classes in the same option
   * package, so they are the same preferences node.
   */
  private FootPedalControlListener() {
    commandMap = new HashMap<>();
    
    updateCommandMappings();
    
    updateControllerSource();
    
    
    Preferences.userNodeForPackage(MidiConfigurationPanel.class).addPreferenceChangeListener(this);
  }
  
  /**
   * Any of the seven command keys rebuilds the whole map, and the control source key reselects the
   * device; other keys are ignored.
   */
  @Override
  public void preferenceChange(PreferenceChangeEvent evt) {
    switch (evt.getKey()) {
      case MidiConfigurationProperties.PROP_NEXT_SONG:
      case MidiConfigurationProperties.PROP_SCROLL_UP:
      case MidiConfigurationProperties.PROP_SCROLL_DOWN:
      case MidiConfigurationProperties.PROP_PREV_ANCHOR:
      case MidiConfigurationProperties.PROP_NEXT_ANCHOR:
      case MidiConfigurationProperties.PROP_FIRST_ANCHOR:
      case MidiConfigurationProperties.PROP_LAST_ANCHOR:
        updateCommandMappings();
        break;
      case MidiConfigurationProperties.PROP_CONTROL_SOURCE:
        updateControllerSource();
      default:
    }
  }
  
  /**
   * Preferences without a value are skipped. When two commands share a pattern, the later put
   * wins; for example, equal next-anchor and last-anchor patterns map to COMMAND_LAST_ANCHOR.
   */
  private synchronized void updateCommandMappings() {
    commandMap.clear();
    
    String nextSongCommand = Preferences.userNodeForPackage(MidiConfigurationProperties.class).get(MidiConfigurationProperties.PROP_NEXT_SONG, null);
    String scrollUp = Preferences.userNodeForPackage(MidiConfigurationProperties.class).get(MidiConfigurationProperties.PROP_SCROLL_UP, null);
    String scrollDown = Preferences.userNodeForPackage(MidiConfigurationProperties.class).get(MidiConfigurationProperties.PROP_SCROLL_DOWN, null);
    String prevAnchor = Preferences.userNodeForPackage(MidiConfigurationProperties.class).get(MidiConfigurationProperties.PROP_PREV_ANCHOR, null);
    String nextAnchor = Preferences.userNodeForPackage(MidiConfigurationProperties.class).get(MidiConfigurationProperties.PROP_NEXT_ANCHOR, null);
    String firstAnchor = Preferences.userNodeForPackage(MidiConfigurationProperties.class).get(MidiConfigurationProperties.PROP_FIRST_ANCHOR, null);
    String lastAnchor = Preferences.userNodeForPackage(MidiConfigurationProperties.class).get(MidiConfigurationProperties.PROP_LAST_ANCHOR, null);
    
    if (nextSongCommand != null) {
      commandMap.put(new CommandData(nextSongCommand), COMMAND_NEXT_SONG);
    }
    
    if (scrollUp != null) {
      commandMap.put(new CommandData(scrollUp), COMMAND_SCROLL_UP);
    }
    
    if (scrollDown != null) {
      commandMap.put(new CommandData(scrollDown), COMMAND_SCROLL_DOWN);
    }
    
    if (prevAnchor != null) {
      commandMap.put(new CommandData(prevAnchor), COMMAND_PREV_ANCHOR);
    }
    
    if (nextAnchor != null) {
      commandMap.put(new CommandData(nextAnchor), COMMAND_NEXT_ANCHOR);
    }
    
    if (firstAnchor != null) {
      commandMap.put(new CommandData(firstAnchor), COMMAND_FIRST_ANCHOR);
    }
    
    if (lastAnchor != null) {
      commandMap.put(new CommandData(lastAnchor), COMMAND_LAST_ANCHOR);
    }
  }
  
  /**
   * Does nothing when the found device is the one already in use. Otherwise it detaches the old
   * transmitter and closes the old device before opening the new one and setting this object as
   * its receiver. A null result leaves no device attached.
   */
  private void updateControllerSource() {
    MidiDevice device = findControlPort();
    
    if (device != midiDevice) {
      if (midiDevice != null) {
        if (transmitter != null) {
          transmitter.setReceiver(null);
        }
        
        transmitter = null;
        
        if (midiDevice.isOpen()) {
          midiDevice.close();
        }
        
        midiDevice = null;
      }
      
      midiDevice = device;
      
      try{
        if (midiDevice != null) {
          if (!midiDevice.isOpen()) {
            midiDevice.open();
          }
        
          transmitter = midiDevice.getTransmitter();
          transmitter.setReceiver(this);
        }
      } catch (Exception e) {
        e.printStackTrace();
        if (midiDevice.isOpen()) {
          midiDevice.close();
        }
      }
      
    }
  }
  
  /**
   * An empty control source means no device. Ports are matched by exact device name and the first
   * match is returned; errors from the provider are printed and the method returns null.
   */
  private MidiDevice findControlPort() {
    
    String controlID = Preferences.userNodeForPackage(MidiConfigurationProperties.class).get(MidiConfigurationProperties.PROP_CONTROL_SOURCE, "");
    
    if (!controlID.isEmpty()) {
      try {
        for (MidiDevice device : MIDI_SEQUENCER_SERVICE.getMidiPorts()) {
          if (device.getDeviceInfo().getName().equals(controlID)) {
            return device;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    return null;
  }
  
  /**
   * Messages other than ShortMessage, such as system exclusive, are ignored.
   */
  @Override
  public void send(MidiMessage message, long timeStamp) {
    if (message instanceof ShortMessage) {
      CommandData cdata = new CommandData((ShortMessage)message);
      // The command is read here, under the lock updateCommandMappings holds while it refills
      // the map, and not later on the event thread.
      final String command;
      synchronized (this) {
        command = commandMap.get(cdata);
      }
      if (command != null) {
        // Fired on the AWT event thread so listeners can touch Swing components; old false and new
        // true differ, so PropertyChangeSupport always delivers the event.
        EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
            propChangeSupport.firePropertyChange(command, false, true);
          }
        });
      }
    }
  }

  @Override
  public void close() {
    
  }
  
  /**
   * Key for the pattern map, compared only by its string.
   */
  private class CommandData {
    private String commandString;
    
    public CommandData(String commandString) {
      this.commandString = commandString;
    }
    
    /**
     * Formats decimal values, and getCommand masks the channel off the status byte: a control
     * change on channel 0 for controller 64 with value 127 yields 0:176:64:127. Because data2 is
     * part of the key, a press sending 127 and a release sending 0 match different patterns.
     */
    public CommandData(ShortMessage msg) {
      commandString = String.format("%1$d:%2$d:%3$d:%4$d", msg.getChannel(), msg.getCommand(), msg.getData1(), msg.getData2());
    }

    @Override
    public int hashCode() {
      int hash = 5;
      hash = 37 * hash + Objects.hashCode(this.commandString);
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final CommandData other = (CommandData) obj;
      if (!Objects.equals(this.commandString, other.commandString)) {
        return false;
      }
      return true;
    }
    
  }
}
