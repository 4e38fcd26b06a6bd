/*
 * Creates the assigner class named by BLOCK_ASSIGNER_IMPL through its no-argument constructor,
 * then initializes it. Any failure, including a missing class, no such constructor or a class that
 * is not an Assigner, surfaces as a RuntimeException wrapping the cause.
 */
package io.proton.core.meta.assign;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

public class AssignerFactory {
  private AssignerFactory() {}

  public static Assigner create(final Conf blockConf, final DataServerView dsViewer) {
    try {
      Class<?> clazz = Class.forName(blockConf.get(ConfKeys.BLOCK_ASSIGNER_IMPL));
      Assigner assigner = (Assigner) clazz.getDeclaredConstructor().newInstance();
      assigner.initialize(blockConf, dsViewer);
      return assigner;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
