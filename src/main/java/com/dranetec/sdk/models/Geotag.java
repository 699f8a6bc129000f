/*
 * Holds one geotag, a caller-supplied data map plus optional expected and actual locations,
 * deviation, outage reason, accuracy and sequence number, all final and written by Gson under the
 * snake_case keys. The first constructor makes a new tag with a random UUID id and the current
 * time; the second rebuilds one from a stored id and time. equals compares time, data, both
 * locations, deviation, outage reason and id but not sequenceNo or accuracy; hashCode uses only
 * time, data, expected location and id, all among the compared fields, so equal tags hash alike.
 */
package com.dranetec.sdk.models;

import com.google.gson.annotations.SerializedName;
import com.dranetec.sdk.utils.StaticUtilsAdapter;
import com.dranetec.sdk.utils.Time;

import java.util.Map;
import java.util.Objects;

public class Geotag {
    @SerializedName("recorded_at")
    public final String mRecordedAt;

    @SerializedName("data")
    public final Map<String, ?> mData;

    @SerializedName("deviation")
    public final Integer mDeviation;

    @SerializedName("outage_reason")
    public final String mOutageReason;

    @SerializedName("device_location_accuracy")
    public final Integer accuracy;

    @SerializedName("id")
    public final String mId;

    @SerializedName("sequence_no")
    public final Integer sequenceNo;

    @SerializedName("expected_location")
    public final GeoJSONLocation mExpectedlocation;

    @SerializedName("device_location")
    public final GeoJSONLocation mDeviceLocation;


    public Geotag(Map<String, ?> data, Integer sequenceNo, GeoJSONLocation expectedlocation, GeoJSONLocation deviceLocation,
                  Integer deviation, String outageReason, Integer accuracy) {

        // A fresh id on every call, so two tags built from the same arguments never compare equal.
        this.mId = StaticUtilsAdapter.sInstance.getUuid().toString();
        this.mRecordedAt = Time.Companion.now().getIso8601();

        this.mData = data;
        this.sequenceNo = sequenceNo;
        this.mExpectedlocation = expectedlocation;
        this.mDeviceLocation = deviceLocation;
        this.mDeviation = deviation;
        this.mOutageReason = outageReason;
        this.accuracy = accuracy;
    }

    public Geotag(Map<String, ?> data, String recordedAt, String id, Integer sequenceNo, GeoJSONLocation expectedlocation,
                  GeoJSONLocation deviceLocation, Integer deviation, String outageReason, Integer accuracy) {
        // id, recordedAt and data should be non-null, since equals calls equals on them directly.
        this.mId = id;
        this.mRecordedAt = recordedAt;
        this.mData = data;
        this.sequenceNo = sequenceNo;
        this.mExpectedlocation = expectedlocation;
        this.mDeviceLocation = deviceLocation;
        this.mDeviation = deviation;
        this.mOutageReason = outageReason;
        this.accuracy = accuracy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Geotag that = (Geotag) o;
        // Nullable boxed and location fields go through Objects.equals, so two nulls count as a
        // match.
        return mRecordedAt.equals(that.mRecordedAt) &&
                mData.equals(that.mData) &&
                Objects.equals(mExpectedlocation, that.mExpectedlocation) &&
                Objects.equals(mDeviceLocation, that.mDeviceLocation) &&
                Objects.equals(mDeviation, that.mDeviation) &&
                Objects.equals(mOutageReason, that.mOutageReason) &&
                mId.equals(that.mId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mRecordedAt, mData, mExpectedlocation, mId);
    }

    @Override
    public String toString() {
        // The output is labelled CustomEvent and lists every field, including the two that equals
        // ignores.
        return "CustomEvent{" +
                "mRecordedAt='" + mRecordedAt + '\'' +
                ", mData='" + mData + '\'' +
                ", mId='" + mId + '\''   +
                ", mExpectedLocation='" +  mExpectedlocation + '\''+
                ", mDeviceLocation='" +  mDeviceLocation + '\''+
                ", mDeviation='" +  mDeviation + '\''+
                ", mOutageReason='" +  mOutageReason + '\''+
                ", accuracy='" +  accuracy + '\'' +
                ", sequenceNo=" +  sequenceNo +
                "'}";
    }
}
