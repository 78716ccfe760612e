/*
 * Decides whether an APK on disk carries the installed app's signing identity by comparing sets of
 * SHA-256 digests of signer certificates. On Android 9 and later, when the archive yields
 * SigningInfo, an exact match is accepted, and for single-signer apps so is a rotated key whose
 * certificate history contains every installed digest. Otherwise the deprecated signatures arrays
 * must match exactly. Each path returns false when the installed set is empty.
 */
package su.lorbetro.app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Compares the signing identity of an APK on disk with the installed application. */
final class SigningCertificates {

    private SigningCertificates() {}

    static boolean matchesInstalled(Context context, File apk)
            throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo archive = InstalledPackage.archiveInfo(
                    context, apk, PackageManager.GET_SIGNING_CERTIFICATES);
            // A null archive or SigningInfo does not reject outright; control falls through to the
            // legacy comparison.
            if (archive != null && archive.signingInfo != null) {
                PackageInfo installed = InstalledPackage.info(context, PackageManager.GET_SIGNING_CERTIFICATES);
                return matchesSigningInfo(installed.signingInfo, archive.signingInfo);
            }
        }
        return matchesLegacy(context, apk);
    }

    private static boolean matchesSigningInfo(SigningInfo installed, SigningInfo candidate) {
        if (installed == null || candidate == null) {
            return false;
        }
        Set<String> installedDigests = digests(installed.getApkContentsSigners());
        // An empty set is a subset of anything, so without this check containsAll below would
        // accept any candidate.
        if (installedDigests.isEmpty()) {
            return false;
        }
        if (digests(candidate.getApkContentsSigners()).equals(installedDigests)) {
            return true;
        }
        // Signing history only covers single-signer apps, so multi-signer sets must already have
        // matched exactly.
        if (installed.hasMultipleSigners() || candidate.hasMultipleSigners()) {
            return false;
        }
        // Key rotation: installed signed by A, candidate signed by B with history {A, B}; the
        // history contains A, so the result is true.
        Set<String> candidateLineage = digests(candidate.getSigningCertificateHistory());
        return candidateLineage.containsAll(installedDigests);
    }

    @SuppressWarnings("deprecation") // Fallback below Android 9 or when no SigningInfo is available.
    private static boolean matchesLegacy(Context context, File apk)
            throws PackageManager.NameNotFoundException {
        PackageInfo archive = InstalledPackage.archiveInfo(
                context, apk, PackageManager.GET_SIGNATURES);
        if (archive == null) {
            return false;
        }
        Set<String> installed = digests(InstalledPackage.info(context, PackageManager.GET_SIGNATURES).signatures);
        // No rotation is recognised on this path; the two signer sets must be identical.
        return !installed.isEmpty() && installed.equals(digests(archive.signatures));
    }

    private static Set<String> digests(Signature[] signatures) {
        // Set equality ignores both order and repeated certificates.
        Set<String> digests = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                digests.add(Sha256.ofBytes(signature.toByteArray()));
            }
        }
        return digests;
    }
}
