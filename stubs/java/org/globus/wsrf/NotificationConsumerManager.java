package org.globus.wsrf;

/**
 * Stand-in for Globus WS Core's NotificationConsumerManager: the MPIRun clients only declare a
 * field of this type and never use it.
 */
public abstract class NotificationConsumerManager {
}
