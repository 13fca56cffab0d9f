package com.getcapacitor;

/** Stands in for the Capacitor runtime: the state of a permission alias. */
public enum PermissionState {
  /**
   * Lacks DENIED and PROMPT_WITH_RATIONALE, which Capacitor's enum has.
   */
  GRANTED,
  PROMPT
}
