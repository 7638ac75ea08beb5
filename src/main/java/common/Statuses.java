package common;

/**
 * An enum with one constant, IDLE, usable wherever a Status is expected.
 */
public enum Statuses implements Status
{
	IDLE
}
