// Stand-in of the host platform: marks an SDK class as deprecated; it has no effect.
package kd.sdk.annotation;

public @interface SdkDeprecated {
}
