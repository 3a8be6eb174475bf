package jp.garlaria.models;

/**
 * The reply has the same shape as setDevice's: Result and Error.
 */
public class AppLogEntity extends DeviceEntity {
}
