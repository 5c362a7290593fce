package com.dalnolin.mediakit.bubble;

/**
 * The controls on a selected subtitle bubble.
 */
public interface IOperationViewClickListener {
    /**
     * None of these callbacks pass the bubble or any position.
     */
    void onDeleteClick();

    void onEditClick();

    void onRotateClick();
}
