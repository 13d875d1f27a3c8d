/*
 * Declares a factory that supplies ILandeTo implementations, either all together or one by name.
 */
package org.landeto;

public interface LandeToFactory {
    String factoryClassName = "org.landeto.Factory";

    ILandeTo[] getLandeToImpl();
    ILandeTo getImpl(String name);
}
