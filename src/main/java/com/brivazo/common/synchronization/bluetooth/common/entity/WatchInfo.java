/*
 * Immutable, all-optional description of a device: app version, model, brand, manufacturer,
 * Android version, and screen size and density, each held as an OptionalValue. Instances come only
 * from the nested WatchInfoBuilder, because the constructor is private. The builder starts every
 * field with no value, its setters fill single fields and return the builder for chaining, and
 * build hands the current fields to the constructor. JsonWatchInfoCodec drives the builder when
 * decoding and reads the public fields when encoding.
 */
package com.brivazo.common.synchronization.bluetooth.common.entity;

import android.support.annotation.NonNull;

import com.brivazo.common.optional.OptionalValue;

public class WatchInfo {

    //version information
    public final OptionalValue<Integer> versionCode;
    public final OptionalValue<String> versionName;

    //device information
    public final OptionalValue<String> model;//  String
    public final OptionalValue<String> brand;//  String
    public final OptionalValue<String> manufacturer;//String

    //android version
    public final OptionalValue<String> androidVersionName;
    public final OptionalValue<Integer> androidApiLevel;

    //screen dimensions
    public final OptionalValue<Integer> screenWidth;
    public final OptionalValue<Integer> screenHeight;
    public final OptionalValue<Integer> screenDpi;

    private WatchInfo(
                      OptionalValue<Integer> versionCode,
                      @NonNull OptionalValue<String> versionName,

                      @NonNull OptionalValue<String> model,
                      @NonNull OptionalValue<String> brand,
                      @NonNull OptionalValue<String> manufacturer,

                      @NonNull OptionalValue<String> androidVersionName,
                      OptionalValue<Integer> androidApiLevel,

                      OptionalValue<Integer> screenWidth,
                      OptionalValue<Integer> screenHeight,
                      OptionalValue<Integer> screenDpi) {
        super();
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.model = model;
        this.brand = brand;
        this.manufacturer = manufacturer;
        this.androidVersionName = androidVersionName;
        this.androidApiLevel = androidApiLevel;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.screenDpi = screenDpi;
    }

    /**
     * Mutable and reusable: build reads the fields at call time, so setters called after a build
     * affect only later builds, and calling a setter twice keeps the last value. Since setters
     * replace a field rather than alter it, WatchInfo objects already built keep their values.
     */
    public static class WatchInfoBuilder {

        private OptionalValue<Integer> versionCode;
        private OptionalValue<String> versionName;

        private OptionalValue<String> model;
        private OptionalValue<String> brand;
        private OptionalValue<String> manufacturer;

        private OptionalValue<String> androidVersionName;
        private OptionalValue<Integer> androidApiLevel;

        private OptionalValue<Integer> screenWidth;
        private OptionalValue<Integer> screenHeight;
        private OptionalValue<Integer> screenDpi;

        /**
         * Every field starts as noValue, so a field that is never set still reaches build as an
         * assigned value rather than an unassigned null.
         */
        public WatchInfoBuilder() {
            this.versionCode = OptionalValue.noValue();
            this.versionName = OptionalValue.noValue();
            this.model = OptionalValue.noValue();
            this.brand = OptionalValue.noValue();
            this.manufacturer = OptionalValue.noValue();
            this.androidVersionName = OptionalValue.noValue();
            this.androidApiLevel = OptionalValue.noValue();
            this.screenWidth = OptionalValue.noValue();
            this.screenHeight = OptionalValue.noValue();
            this.screenDpi = OptionalValue.noValue();
        }

        /**
         * Takes a primitive int, so a value set here cannot be null; withValue receives it
         * autoboxed to Integer.
         */
        public WatchInfoBuilder versionCode(int versionCode) {
            this.versionCode = OptionalValue.withValue(versionCode);
            return this;
        }

        /**
         * Wraps the given string as it is; no trimming or empty check happens here, unlike
         * AbstractJsonCodec.encodeString.
         */
        public WatchInfoBuilder versionName(String versionName) {
            this.versionName = OptionalValue.withValue(versionName);
            return this;
        }

        public WatchInfoBuilder model(String model) {
            this.model = OptionalValue.withValue(model);
            return this;
        }

        public WatchInfoBuilder brand(String brand) {
            this.brand = OptionalValue.withValue(brand);
            return this;
        }

        public WatchInfoBuilder manufacturer(String manufacturer) {
            this.manufacturer = OptionalValue.withValue(manufacturer);
            return this;
        }

        public WatchInfoBuilder androidVersionName(String androidVersionName) {
            this.androidVersionName = OptionalValue.withValue(androidVersionName);
            return this;
        }

        public WatchInfoBuilder androidApiLevel(int androidApiLevel) {
            this.androidApiLevel = OptionalValue.withValue(androidApiLevel);
            return this;
        }

        public WatchInfoBuilder screenWidth(int screenWidth) {
            this.screenWidth = OptionalValue.withValue(screenWidth);
            return this;
        }

        public WatchInfoBuilder screenHeight(int screenHeight) {
            this.screenHeight = OptionalValue.withValue(screenHeight);
            return this;
        }

        public WatchInfoBuilder screenDpi(int screenDpi) {
            this.screenDpi = OptionalValue.withValue(screenDpi);
            return this;
        }

        /**
         * Arguments follow the constructor's parameter order; several share the type Integer or
         * String, so swapping two such as screenWidth and screenHeight would still compile and
         * silently exchange the values.
         */
        public WatchInfo build() {
            return new WatchInfo(versionCode,versionName,model,brand,manufacturer,androidVersionName,androidApiLevel,screenWidth,screenHeight,screenDpi);
        }
    }
}
