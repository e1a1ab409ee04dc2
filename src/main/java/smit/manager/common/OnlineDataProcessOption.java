/*
 * Choices for an online-data result; APPROVE is the only value.
 */
package smit.manager.common;

public enum OnlineDataProcessOption {
    APPROVE
}
