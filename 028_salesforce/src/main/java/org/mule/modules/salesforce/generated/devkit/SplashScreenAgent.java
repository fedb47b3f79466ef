/*
 * Interface with two methods: splash() and an int extensions count.
 */
package org.mule.modules.salesforce.generated.devkit;

public interface SplashScreenAgent {

  void splash();

  int getExtensionsCount();

}
