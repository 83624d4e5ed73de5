/*
 * Upgrades the agent's own files from an uploaded zip. The whole zip is read into memory first,
 * keeping only file entries under their entry names. Only when that succeeds and finds at least
 * one file is the plugins/agent folder under the runtime's home deleted and the files written back
 * in zip order. Malformed or empty zips are IllegalArgumentException, and read or write failures
 * are AgentInstallerException.
 */
package com.garletia.agent.services;

import com.google.inject.Inject;
import com.garletia.agent.AgentInstallerException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import runtime.HostRuntime;

@Named("installer.service")
@Singleton
public class InstallerService {

  private static final Logger LOGGER = LogManager.getLogger(InstallerService.class);

  @Inject
  private HostRuntime runtime;

  /**
   * Replaces the agent's folder under the runtime's home (plugins/agent) with the entries of the
   * zip.
   */
  public void upgradeAgent(InputStream agent) throws AgentInstallerException {
    Map<String, byte[]> entries = new LinkedHashMap<>();
    // Closing the ZipInputStream also closes the caller's stream.
    try (ZipInputStream zip = new ZipInputStream(agent)) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        if (!entry.isDirectory()) {
          // readAllBytes stops at the end of the current entry; directories are skipped because
          // writeByteArrayToFile creates parent folders itself.
          entries.put(entry.getName(), zip.readAllBytes());
        }
      }
    } catch (ZipException e) {
      throw new IllegalArgumentException("The agent is not a valid zip: " + e.getMessage());
    } catch (IOException e) {
      throw new AgentInstallerException("Cannot read the agent: " + e.getMessage());
    }
    // A stream that is not a zip can yield no entries without any ZipException; that case is
    // caught here, before anything is deleted.
    if (entries.isEmpty()) {
      throw new IllegalArgumentException("The agent is not a zip or is empty");
    }
    File folder = new File(runtime.getHome(), "plugins/agent");
    try {
      // Files absent from the zip do not survive the upgrade; an IOException partway through
      // leaves only the entries written so far.
      FileUtils.deleteDirectory(folder);
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        FileUtils.writeByteArrayToFile(new File(folder, entry.getKey()), entry.getValue());
      }
    } catch (IOException e) {
      throw new AgentInstallerException("Cannot install the agent: " + e.getMessage());
    }
    LOGGER.info("Agent upgraded in {} with {}", folder, entries.keySet());
  }
}
