package io.milerix.metadata.job.ecb.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** An encrypted TPT job script with the settings it runs under. */
@Getter
@AllArgsConstructor
public class TPTScript {

  private final String encryptedScript;
  private final boolean logEnabled;
  private final Integer restartLimit;
  private final String sharedMemorySize;
  private final Integer checkPointInterval;
}
