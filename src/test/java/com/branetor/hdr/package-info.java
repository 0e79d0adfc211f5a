/** The host answers getInstallerPackageName as a device does: a package that is not installed throws. */
@GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
package com.branetor.hdr;

import org.robolectric.annotation.GetInstallerPackageNameMode;
