/*
 * Callback with three no-argument events: vote, review and close.
 */
package ru.pellario.android.classes;

public interface VoteAppListener
{
	void onVote();
	void onReview();
	void onClose();
}
