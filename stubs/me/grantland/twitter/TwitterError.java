// Stand-in for the me.grantland Twitter sign-in library, which is not served: an error reported by
// the sign-in service.
package me.grantland.twitter;

public class TwitterError extends Exception {
    public TwitterError(String message) {
        super(message);
    }
}
