package com.torneno.deploymentpackages.persistence.entities;

/**
 * State of a package's initial configuration file (ICF); the byte index is what is stored and
 * what the interface passes.
 */
public enum PackageIcfStatus {
  /**
   * These indexes are what is stored, so renumbering them changes the meaning of existing rows.
   */
  NOT_PRESENT((byte) 0),
  IS_RECOMMENDED((byte) 1),
  UP_TO_DATE((byte) 2),
  OUTDATED((byte) 3);

  private final byte index;

  PackageIcfStatus(byte index) {
    this.index = index;
  }

  public byte getIndex() {
    return index;
  }

  /**
   * Takes the stored byte, unlike the generated valueOf(String); an index with no constant throws.
   */
  public static PackageIcfStatus valueOf(byte index) {
    for (PackageIcfStatus status : values()) {
      if (status.index == index) {
        return status;
      }
    }
    throw new IllegalArgumentException("Unknown ICF status " + index);
  }
}
