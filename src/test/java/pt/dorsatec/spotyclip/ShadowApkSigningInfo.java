/*
 * Test shadow, standing in for a piece of the Android device: Robolectric's ShadowSigningInfo
 * answers only signers that a test set, so the signers read from an APK file were lost. This one
 * keeps the set ones (the installed app's) and otherwise answers from the real SigningInfo.
 */
package pt.dorsatec.spotyclip;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SigningInfo.class)
public class ShadowApkSigningInfo extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        return set != null ? set : reflector(Real.class, real).getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface Real {
        @Direct
        Signature[] getApkContentsSigners();
    }
}
