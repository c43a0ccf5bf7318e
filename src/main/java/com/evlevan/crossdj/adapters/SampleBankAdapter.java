/*
 * Shows sample banks as list rows, each a name paired with a flag, and handles renaming and
 * deleting them in edit mode. getView() recycles row views through a tag-held ViewHolder, clears
 * them, then picks icons and click handlers from the edit state and the row's flag. Rename and
 * delete go through the samples manager reached from CrossDJApplication.cross. Callers keep the
 * list current through set(), add(), remove() and renameBank(); each of these, like setEdited(),
 * calls notifyDataSetChanged() so the list redraws.
 */
package com.evlevan.crossdj.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossNativeInterface;
import com.evlevan.crossdjhero.R;

import java.util.ArrayList;
import java.util.List;

public class SampleBankAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Each entry is a bank name and a flag. Rows whose flag is true never get rename or delete
     * icons, and remove() and getBankIndex() skip them. set() swaps in the caller's own list, so
     * later add() and remove() calls change that same list.
     */
    List<Pair<String, Boolean>> bankInfos = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * When true, rows with a false flag show the delete icon on the left and the rename trigger on
     * the right. setEdited() changes it and redraws.
     */
    private boolean isEdited = false;

    public SampleBankAdapter(Context context) {
        super();
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return bankInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return bankInfos.get(position).first;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled row still has the text, icons and listeners of the bank it showed before.
     * Clearing them first means no icon or click handler is carried over to a bank that should not
     * have it.
     */
    protected void resetViewHolder(ViewHolder holder) {
        holder.textView.setText("");
        holder.leftIconView.setVisibility(View.INVISIBLE);
        holder.rightIconView.setVisibility(View.INVISIBLE);
        holder.rightIconView.setOnClickListener(null);
        holder.leftIconView.setOnClickListener(null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A view without a ViewHolder tag is inflated fresh, so the cast of getTag() below always
        // has a holder to work with.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.list_with_two_icons, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.itemName);
            viewHolder.leftIconView = (ImageView) convertView.findViewById(R.id.leftIcon);
            viewHolder.rightIconView = (ImageView) convertView.findViewById(R.id.rightIcon);
            viewHolder.leftIconView.setImageResource(R.drawable.picto_bank_delete);
            viewHolder.leftIconView.setVisibility(View.INVISIBLE);
            viewHolder.rightIconView.setImageResource(R.drawable.dots_evlevan);
            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        resetViewHolder(holder);

        final Pair<String, Boolean> bankDesc = bankInfos.get(position);

        // Edit mode only changes rows with a false flag; flagged rows fall through to the plain
        // branch below.
        if (isEdited && !bankDesc.second) {
            holder.rightIconView.setVisibility(View.VISIBLE);
            // The right icon gets a different picture in edit mode, but its click still opens the
            // rename dialog and not a move action.
            holder.rightIconView.setImageResource(R.drawable.picto_move_tracks);

            holder.leftIconView.setVisibility(View.VISIBLE);

            holder.rightIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    final View dialogView = mInflater.inflate(R.layout.dialog_with_edit_text, null);

                    builder.setTitle(R.string.rename_bank_set);
                    builder.setView(dialogView);

                    final View okButton = dialogView.findViewById(R.id.buttonOkCreatePlaylist);
                    final View cancelButton = dialogView.findViewById(R.id.buttonCancelCreatePlaylist);
                    final EditText editText = (EditText) dialogView.findViewById(R.id.playlistNameField);
                    // The field starts with the current name. bankDesc is final, so each row's
                    // dialog keeps the name it was bound with.
                    editText.setText(bankDesc.first);

                    final AlertDialog dialog = builder.create();
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty name just closes the dialog with no rename. This handler
                            // updates only the samples manager and leaves bankInfos as it is.
                            if (editText.getText().toString() != null && !editText.getText().toString().isEmpty()) {
                                boolean renamedCorrectly = ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager().renameBank(bankDesc.first, editText.getText().toString());
                                // When renameBank returns false, the rename dialog stays open
                                // behind the "already exists" alert, so the user can type another
                                // name.
                                if (renamedCorrectly) {
                                    dialog.dismiss();
                                } else {
                                    new AlertDialog.Builder(mContext)
                                            .setMessage(R.string.this_bank_already_exists)
                                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogAlert, int which) {
                                                    dialogAlert.dismiss();
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
        } else {
            // Outside edit mode, unflagged rows show no icons and flagged rows show the dots icon
            // on the right.
            if (!bankDesc.second) {
                holder.rightIconView.setVisibility(View.INVISIBLE);
                holder.leftIconView.setVisibility(View.INVISIBLE);
            } else {
                holder.leftIconView.setVisibility(View.INVISIBLE);
                holder.rightIconView.setVisibility(View.VISIBLE);
                holder.rightIconView.setImageResource(R.drawable.dots_evlevan);
            }
        }

        holder.textView.setText(bankDesc.first);

        // This listener is attached on every row, but the left icon is only visible for unflagged
        // rows in edit mode. It deletes by the name captured for this row, then redraws from the
        // current bankInfos.
        holder.leftIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((CrossNativeInterface) CrossDJApplication.cross).getSamplesManager().deleteBank(bankDesc.first, true);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public void setEdited(boolean edited) {
        this.isEdited = edited;
        notifyDataSetChanged();
    }

    public void set(List<Pair<String, Boolean>> bankInfos) {
        this.bankInfos = bankInfos;
        notifyDataSetChanged();
    }

    public void add(Pair<String, Boolean> bank) {
        bankInfos.add(bank);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first unflagged entry whose name matches. A null name, or a name found only
     * on flagged entries, leaves the list unchanged and skips the redraw.
     */
    public void remove(String bankName) {
        if (bankName == null) {
            return;
        }

        int positionToRemove = -1;
        for (int i = 0; i < bankInfos.size(); i++) {
            if (bankName.equals(bankInfos.get(i).first)
                    && !bankInfos.get(i).second) {
                positionToRemove = i;
                break;
            }
        }

        if (positionToRemove >= 0) {
            bankInfos.remove(positionToRemove);
            notifyDataSetChanged();
        }
    }

    /**
     * Uses the same match as remove(): first unflagged entry with that name, or -1 for null or no
     * match.
     */
    public int getBankIndex(String bankName) {
        if (bankName == null) {
            return -1;
        }

        int positionReturned = -1;
        for (int i = 0; i < bankInfos.size(); i++) {
            if (bankName.equals(bankInfos.get(i).first)
                    && !bankInfos.get(i).second) {
                positionReturned = i;
                break;
            }
        }
        return positionReturned;
    }


    /**
     * Unlike remove(), this matches flagged entries too. It swaps the first match for a new pair
     * with a false flag at the same index. For example, ("Drums", true) at index 2 becomes ("Kit",
     * false) at index 2, so that row becomes editable.
     */
    public void renameBank(String oldBankName, String newBankName) {
        if (oldBankName == null || newBankName == null) {
            return;
        }

        int positionToRemove = -1;
        for (int i = 0; i < bankInfos.size(); i++) {
            if (oldBankName.equals(bankInfos.get(i).first)) {
                positionToRemove = i;
                break;
            }
        }

        if (positionToRemove >= 0) {
            bankInfos.remove(positionToRemove);
            bankInfos.add(positionToRemove, new Pair<>(newBankName, false));
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the row's views, stored as the row view's tag, so getView() does not look them up
     * again on each bind.
     */
    class ViewHolder {
        TextView textView;
        ImageView leftIconView;
        ImageView rightIconView;
    }
}
