/*
 * Immutable holder for compression settings with field-by-field value semantics. equals, hashCode
 * and toString each walk all sixteen fields in constructor order. Two configs built from equal
 * arguments therefore compare equal and print alike. Nothing here validates or cross-checks the
 * values; they are stored exactly as passed.
 */
package app.compression;

import kotlin.jvm.internal.Intrinsics;

import notification.NotificationConfig;

/**
 * Compression configuration
 */
public final class CompressionConfig {
    /**
     * Must be non-null: hashCode calls quality.hashCode() with no null check, while equals and
     * toString accept null.
     */
    public final String quality;
    /**
     * This and the other boxed number fields may be null; equals compares them null-safely through
     * Intrinsics.areEqual, and hashCode counts null as 0.
     */
    public final Integer qualityPercent;
    public final Integer targetSizeMB;
    public final Integer videoBitrateKbps;
    public final String codec;
    public final Integer maxWidth;
    public final Integer maxHeight;
    public final Double frameRate;
    /**
     * This primitive flag, keepOriginalIfLarger and minSavingsPercent are compared with != in
     * equals rather than through areEqual.
     */
    public final boolean removeAudio;
    public final Integer audioBitrateKbps;
    public final Long trimStartMs;
    public final Long trimEndMs;
    public final String alignment;
    public final boolean keepOriginalIfLarger;
    public final int minSavingsPercent;
    /**
     * May be null; equals, hashCode and toString all handle a null notification.
     */
    public final NotificationConfig notification;

    /**
     * Stores each argument as given, with no defaults or range checks; for example, trimStartMs is
     * not compared with trimEndMs.
     */
    public CompressionConfig(String quality, Integer qualityPercent, Integer targetSizeMB, Integer videoBitrateKbps, String codec, Integer maxWidth, Integer maxHeight, Double frameRate, boolean removeAudio, Integer audioBitrateKbps, Long trimStartMs, Long trimEndMs, String alignment, boolean keepOriginalIfLarger, int minSavingsPercent, NotificationConfig notification) {
        this.quality = quality;
        this.qualityPercent = qualityPercent;
        this.targetSizeMB = targetSizeMB;
        this.videoBitrateKbps = videoBitrateKbps;
        this.codec = codec;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.frameRate = frameRate;
        this.removeAudio = removeAudio;
        this.audioBitrateKbps = audioBitrateKbps;
        this.trimStartMs = trimStartMs;
        this.trimEndMs = trimEndMs;
        this.alignment = alignment;
        this.keepOriginalIfLarger = keepOriginalIfLarger;
        this.minSavingsPercent = minSavingsPercent;
        this.notification = notification;
    }

    @Override
    public final boolean equals(Object other) {
        // Identity short-circuits first; null or any other type is unequal, because instanceof is
        // false for both.
        if (this == other) return true;
        if (!(other instanceof CompressionConfig)) return false;
        CompressionConfig otherConfig = (CompressionConfig) other;
        // Fields are compared in declaration order and the first mismatch returns false; areEqual
        // treats two nulls as equal and null against non-null as unequal.
        if (!Intrinsics.areEqual(this.quality, otherConfig.quality)) return false;
        if (!Intrinsics.areEqual(this.qualityPercent, otherConfig.qualityPercent)) return false;
        if (!Intrinsics.areEqual(this.targetSizeMB, otherConfig.targetSizeMB)) return false;
        if (!Intrinsics.areEqual(this.videoBitrateKbps, otherConfig.videoBitrateKbps)) return false;
        if (!Intrinsics.areEqual(this.codec, otherConfig.codec)) return false;
        if (!Intrinsics.areEqual(this.maxWidth, otherConfig.maxWidth)) return false;
        if (!Intrinsics.areEqual(this.maxHeight, otherConfig.maxHeight)) return false;
        if (!Intrinsics.areEqual(this.frameRate, otherConfig.frameRate)) return false;
        if (this.removeAudio != otherConfig.removeAudio) return false;
        if (!Intrinsics.areEqual(this.audioBitrateKbps, otherConfig.audioBitrateKbps)) return false;
        if (!Intrinsics.areEqual(this.trimStartMs, otherConfig.trimStartMs)) return false;
        if (!Intrinsics.areEqual(this.trimEndMs, otherConfig.trimEndMs)) return false;
        if (!Intrinsics.areEqual(this.alignment, otherConfig.alignment)) return false;
        if (this.keepOriginalIfLarger != otherConfig.keepOriginalIfLarger) return false;
        if (this.minSavingsPercent != otherConfig.minSavingsPercent) return false;
        return Intrinsics.areEqual(this.notification, otherConfig.notification);
    }

    @Override
    public final int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field's hash, and int
        // overflow wraps silently. For example, quality hash h and qualityPercent 80 give (h*31 +
        // 80)*31 before targetSizeMB is added.
        int result = this.quality.hashCode() * 31;
        int hash = (result + (this.qualityPercent == null ? 0 : this.qualityPercent.hashCode())) * 31;
        int targetSizeHash = (hash + (this.targetSizeMB == null ? 0 : this.targetSizeMB.hashCode())) * 31;

        // Not multiplied here; the *31 for this step is applied in the first argument of the
        // HashCodes.fold call that mixes in codec.
        int videoBitrateHash = targetSizeHash + (this.videoBitrateKbps == null ? 0 : this.videoBitrateKbps.hashCode());
        int withCodec = HashCodes.fold(videoBitrateHash * 31, this.codec, 31);
        // No *31 on withCodec: this sum goes straight onto the fold result, and the step after the
        // alignment fold does the same.
        int withWidth = withCodec + (this.maxWidth == null ? 0 : Integer.hashCode(this.maxWidth.intValue()));
        int withHeight = withWidth * 31 + (this.maxHeight == null ? 0 : Integer.hashCode(this.maxHeight.intValue()));
        int withFrameRate = withHeight * 31 + (this.frameRate == null ? 0 : this.frameRate.hashCode());

        // Boolean.hashCode gives 1231 for true and 1237 for false, so this term is always one of
        // those two values.
        int withRemoveAudio = (withFrameRate * 31) + Boolean.hashCode(this.removeAudio);
        int withAudioBitrate = withRemoveAudio * 31 + (this.audioBitrateKbps == null ? 0 : this.audioBitrateKbps.hashCode());
        int withTrimStart = withAudioBitrate * 31 + (this.trimStartMs == null ? 0 : this.trimStartMs.hashCode());
        int withTrimEnd = withTrimStart * 31 + (this.trimEndMs == null ? 0 : this.trimEndMs.hashCode());
        int withAlignment = HashCodes.fold(withTrimEnd * 31, this.alignment, 31);
        int withKeepOriginal = withAlignment + Boolean.hashCode(this.keepOriginalIfLarger);

        int withMinSavings = (withKeepOriginal * 31) + Integer.hashCode(this.minSavingsPercent);
        // The notification hash is the last term; null adds 0.
        return (withMinSavings * 31) + (this.notification != null ? this.notification.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Prints the fields in constructor order as name=value pairs; StringBuilder.append writes
        // a null field as the text null.
        StringBuilder sb = new StringBuilder("CompressionConfig(quality=");
        sb.append(this.quality);
        sb.append(", qualityPercent=");
        sb.append(this.qualityPercent);
        sb.append(", targetSizeMB=");
        sb.append(this.targetSizeMB);
        sb.append(", videoBitrateKbps=");
        sb.append(this.videoBitrateKbps);
        sb.append(", codec=");
        sb.append(this.codec);
        sb.append(", maxWidth=");
        sb.append(this.maxWidth);
        sb.append(", maxHeight=");
        sb.append(this.maxHeight);
        sb.append(", frameRate=");
        sb.append(this.frameRate);
        sb.append(", removeAudio=");
        sb.append(this.removeAudio);
        sb.append(", audioBitrateKbps=");
        sb.append(this.audioBitrateKbps);
        sb.append(", trimStartMs=");
        sb.append(this.trimStartMs);
        sb.append(", trimEndMs=");
        sb.append(this.trimEndMs);
        sb.append(", alignment=");
        sb.append(this.alignment);
        sb.append(", keepOriginalIfLarger=");
        sb.append(this.keepOriginalIfLarger);
        sb.append(", minSavingsPercent=");
        sb.append(this.minSavingsPercent);
        sb.append(", notification=");
        sb.append(this.notification);
        sb.append(')');
        return sb.toString();
    }
}
