/*
 * Shows a modal alert from layout_popup_alert with a title, a message and up to three labelled
 * buttons. A button counts only when its label is non-null and non-empty. The count picks the
 * single-button row, the two-option row or the three-option row, and each click runs the matching
 * action if there is one and then dismisses the dialog. Nothing is shown when the context is an
 * activity that is finishing or destroyed.
 */
package com.solmemex.calltimer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.solmemex.calltimer.CallTimerApp;
import com.solmemex.calltimer.R;
import com.solmemex.calltimer.model.RunnableAction;

public class DialogHelper {
    /**
     * Labels and actions pair by letter, so label A goes with runnableA and so on; any action may
     * be null.
     */
    public static void showDialog(final Context appContext, final String title, final String message,
                                  final String buttonTextA, final String buttonTextB, final String buttonTextC,
                                  final RunnableAction runnableA, final RunnableAction runnableB, final RunnableAction runnableC) {
        // Only Activity contexts are checked; other contexts go straight to building the dialog.
        if (appContext instanceof Activity) {
            // isDestroyed exists only from API 17, so older versions check isFinishing alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (((Activity) appContext).isDestroyed() || ((Activity) appContext).isFinishing()) {
                    return;
                }
            } else {
                if (((Activity) appContext).isFinishing()) {
                    return;
                }
            }
        }

        // The dialog is built and shown inside a Runnable passed to CallTimerApp.runOnMainThread,
        // while the activity check above runs on the calling thread beforehand.
        CallTimerApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Created first so that every click listener can dismiss this same instance.
                final AlertDialog alertDialog = new AlertDialog.Builder(appContext).create();

                // Inflated with a null parent as a detached view, which setView attaches later.
                View dialogView = View.inflate(appContext, R.layout.layout_popup_alert, null);
                ((TextView) dialogView.findViewById(R.id.txt_title)).setText(title);
                ((TextView) dialogView.findViewById(R.id.txt_message)).setText(message);

                // Counts the non-null, non-empty labels; this count alone selects the layout
                // branch below.
                int buttonsCount = 0;
                if (buttonTextA != null && buttonTextA.length() > 0) {
                    buttonsCount++;
                }

                if (buttonTextB != null && buttonTextB.length() > 0) {
                    buttonsCount++;
                }

                if (buttonTextC != null && buttonTextC.length() > 0) {
                    buttonsCount++;
                }

                if (buttonsCount == 1) {
                    // Takes the first non-empty label in A, B, C order; e.g. A empty and B "OK"
                    // gives "OK".
                    String buttonText = (buttonTextA != null && buttonTextA.length() > 0) ? buttonTextA :
                            (buttonTextB != null && buttonTextB.length() > 0) ? buttonTextB :
                                    (buttonTextC != null) ? buttonTextC : "";
                    ((TextView)dialogView.findViewById(R.id.btn_positive)).setText(buttonText);
                    // The listener goes on the rl_btn_positive container, while the label goes on
                    // btn_positive.
                    dialogView.findViewById(R.id.rl_btn_positive)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The labels are tested again in the same order as above, so
                                    // the action that runs matches the label that is shown.
                                    if (buttonTextA != null && buttonTextA.length() > 0) {
                                        if (runnableA != null) {
                                            runnableA.run();
                                        }
                                    } else if (buttonTextB != null && buttonTextB.length() > 0) {
                                        if (runnableB != null) {
                                            runnableB.run();
                                        }
                                    } else if (buttonTextC != null && buttonTextC.length() > 0) {
                                        if (runnableC != null) {
                                            runnableC.run();
                                        }
                                    }
                                    // The dialog is dismissed even when the chosen action is null.
                                    alertDialog.dismiss();
                                }
                            });
                } else if (buttonsCount == 2) {
                    // The single-button row is hidden and the two-option row is shown in its
                    // place.
                    dialogView.findViewById(R.id.rl_btn_positive).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.rl_two_options).setVisibility(View.VISIBLE);

                    // Two labels fill options_a and then options_b in A, B, C order: A and B give
                    // A then B, A and C give A then C, and B and C give B then C.
                    if (buttonTextA != null && buttonTextA.length() > 0) {
                        ((TextView) dialogView.findViewById(R.id.btn_options_a)).setText(buttonTextA);
                        dialogView.findViewById(R.id.btn_options_a)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (runnableA != null) {
                                            runnableA.run();
                                        }
                                        alertDialog.dismiss();
                                    }
                                });
                    }

                    if (buttonTextB != null && buttonTextB.length() > 0) {
                        // B takes the first slot only when A is absent, which is the B and C case.
                        if (buttonTextA == null || buttonTextA.length() == 0) {
                            ((TextView) dialogView.findViewById(R.id.btn_options_a)).setText(buttonTextB);
                            dialogView.findViewById(R.id.btn_options_a)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (runnableB != null) {
                                                runnableB.run();
                                            }
                                            alertDialog.dismiss();
                                        }
                                    });
                        } else {
                            ((TextView) dialogView.findViewById(R.id.btn_options_b)).setText(buttonTextB);
                            dialogView.findViewById(R.id.btn_options_b)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (runnableB != null) {
                                                runnableB.run();
                                            }
                                            alertDialog.dismiss();
                                        }
                                    });
                        }
                    }

                    // In the two-button case C appears only when A or B is missing, and that one
                    // fills the first slot, so C goes to the second slot.
                    if (buttonTextC != null && buttonTextC.length() > 0) {
                        ((TextView) dialogView.findViewById(R.id.btn_options_b)).setText(buttonTextC);
                        dialogView.findViewById(R.id.btn_options_b)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (runnableC != null) {
                                            runnableC.run();
                                        }
                                        alertDialog.dismiss();
                                    }
                                });
                    }
                } else if (buttonsCount == 3) {
                    // With all three labels present, each goes to its own button in the
                    // three-option row, and each listener runs its own action if non-null and then
                    // dismisses.
                    dialogView.findViewById(R.id.rl_btn_positive).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.rl_three_options).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.btn_options_a2)).setText(buttonTextA);
                    dialogView.findViewById(R.id.btn_options_a2)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (runnableA != null) {
                                        runnableA.run();
                                    }
                                    alertDialog.dismiss();
                                }
                            });

                    ((TextView) dialogView.findViewById(R.id.btn_options_b2)).setText(buttonTextB);
                    dialogView.findViewById(R.id.btn_options_b2)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (runnableB != null) {
                                        runnableB.run();
                                    }
                                    alertDialog.dismiss();
                                }
                            });

                    ((TextView) dialogView.findViewById(R.id.btn_options_c)).setText(buttonTextC);
                    dialogView.findViewById(R.id.btn_options_c)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (runnableC != null) {
                                        runnableC.run();
                                    }
                                    alertDialog.dismiss();
                                }
                            });
                }

                alertDialog.setView(dialogView);
                // Not cancelable, so back presses and taps outside do not close the dialog.
                alertDialog.setCancelable(false);
                // Shown only after the view and the cancel flag are set, so the custom layout is
                // in place from the start.
                alertDialog.show();
            }
        });
    }
}
