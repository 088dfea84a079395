/*
 * Static helpers that build Android dialogs, show them at once and return them, so callers never
 * call show() themselves. They cover one-button message boxes, HTML messages, a non-cancelable
 * stop prompt, confirmations, flat and grouped single-choice lists, a stock AlertDialog choice
 * list and a decimal number prompt. Most overloads only convert items to display text or fill in
 * default captions, then delegate to the fullest overload of their family, where the real work
 * happens. Cancel callbacks receive true when the Cancel button was pressed and false when the
 * dialog was cancelled another way, such as the back key.
 */
package ru.cylevel.cx.android.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.widget.EditText;

import java.util.Collection;
import java.util.List;

import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.CxArrays;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.ItemConverter;

public class CxDialogs 
{
    /**
     * Shared listener for when no cancel callback is given: the Cancel button still appears but
     * only dismisses the dialog, and nobody is notified.
     */
    private static DialogInterface.OnClickListener _defaultOnCancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
    
    /**
     * Maps a NamedItem to its Name so it can be passed as the converter to the generic
     * singleChoice overloads.
     */
    public static ItemConverter<NamedItem, CharSequence> CONVERTER_NAMED_ITEM = new ItemConverter<NamedItem, CharSequence>() {
        @Override
        public CharSequence convert(NamedItem item_) {
            return item_.Name;
        }
    };

    /**
     * Same mapping for NamedDefaultItem, read from its Name field.
     */
    public static final ItemConverter<NamedDefaultItem, CharSequence> CONVERTER_NAMED_DEFAULT_ITEM = new ItemConverter<NamedDefaultItem, CharSequence>() { 
        @Override
        public CharSequence convert(NamedDefaultItem item_) {
            return item_.Name;
        }
    };
    
    /**
     * One-button message with a fixed error title; with a null okAction_ the OK button simply
     * closes the dialog.
     */
    public static AlertDialog error(Context context_, String message_, DialogInterface.OnClickListener okAction_) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context_);
        dialog.setTitle("Ошибка");
        dialog.setMessage(message_);
        dialog.setPositiveButton("OK", okAction_);        
        return dialog.show();
    }
    
    /**
     * Identical to error except for the fixed informational title.
     */
    public static AlertDialog information(Context context_, String message_, DialogInterface.OnClickListener okAction_) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context_);
        dialog.setTitle("Информация");
        dialog.setMessage(message_);
        dialog.setPositiveButton("OK", okAction_);        
        return dialog.show();
    }
    
    /**
     * A button is added only when both its caption and its listener are non-null, so a null in
     * either omits that button, and omitting both leaves a dialog with no buttons.
     */
    public static AlertDialog html(Context context_, String title_, String message_, String okText_, String cancelText_, DialogInterface.OnClickListener okAction_, DialogInterface.OnClickListener cancelAction_) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context_);
        
        dialog.setTitle(title_);
        
        // Shown instead of the message if Html.fromHtml throws; on success it is replaced by the
        // parsed, styled text.
        CharSequence message = "<Некорректный текст>";
        
        try {            
            message = Html.fromHtml(message_);        
        } catch (Exception ex) {
        }
            
        dialog.setMessage(message);
        
        if (okText_ != null && okAction_ != null) dialog.setPositiveButton(okText_, okAction_);                
        if (cancelText_ != null && cancelAction_ != null) dialog.setNegativeButton(cancelText_, cancelAction_);        
        
        return dialog.show();
    }
    
    /**
     * The back key and outside touches cannot close this prompt, so the only exits are the stop
     * button, which runs onStop_ and closes it, or a dismiss by the caller through the returned
     * dialog.
     */
    public static AlertDialog cancelableAction(Context context_, String message_, DialogInterface.OnClickListener onStop_) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context_);
        dialog.setTitle("Операция выполняется");
        dialog.setMessage(message_);
        dialog.setCancelable(false);
        dialog.setPositiveButton("Остановить", onStop_);        
        return dialog.show();
    }
    
    /**
     * Cancelable confirmation with default captions and no cancel callback, so Cancel just closes
     * the dialog.
     */
    public static AlertDialog confirm(Context context_, String message_, DialogInterface.OnClickListener okAction_) {
        return confirm(context_, message_, true, okAction_, null);
    }

    public static AlertDialog confirm(Context context_, String message_, boolean isCancelable_, DialogInterface.OnClickListener okAction_, DialogInterface.OnClickListener cancelAction_) {
        return confirm(context_, message_, isCancelable_, "OK", "Отмена", okAction_, cancelAction_);
    }

    /**
     * Fullest confirm overload: the title is fixed, and with isCancelable_ false the back key is
     * blocked, so the user must press one of the two buttons.
     */
    public static AlertDialog confirm(Context context_, String message_, boolean isCancelable_, String okCaption_, String cancelCaption_, DialogInterface.OnClickListener okAction_, DialogInterface.OnClickListener cancelAction_) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context_);
        dialog.setTitle("Подтверждение");
        dialog.setMessage(message_);
        dialog.setCancelable(isCancelable_);
        dialog.setPositiveButton(okCaption_, okAction_);
        dialog.setNegativeButton(cancelCaption_, cancelAction_);
        
        return dialog.show();                        
    }
    
    /**
     * Converts each list item to its display text with converter_ and shows a cancelable flat
     * list; okAction_ receives the chosen index, not the item.
     */
    public static <TItem> Dialog singleChoiceClosable(Context context_, String caption_, List<TItem> items_, int selectedIndex_, ItemConverter<TItem, CharSequence> converter_, Action1<Integer> okAction_, Action1<Boolean> cancelAction_) {        
        List<CharSequence> items = CxCollections.convert(items_, converter_);
        return singleChoice(context_, caption_, items.toArray(new CharSequence[items.size()]), selectedIndex_, true, okAction_, cancelAction_);
    }
    
    /**
     * Array form of the method above; the target array is sized to items_.length before
     * conversion.
     */
    public static <TItem> Dialog singleChoiceClosable(Context context_, String caption_, TItem[] items_, int selectedIndex_, ItemConverter<TItem, CharSequence> converter_, Action1<Integer> okAction_, Action1<Boolean> cancelAction_) {        
        CharSequence[] items = CxArrays.convert(items_, new CharSequence[items_.length], converter_);
        return singleChoice(context_, caption_, items, selectedIndex_, true, okAction_, cancelAction_);
    }
    
    /**
     * Non-cancelable array form with no cancel callback, so the user must confirm a choice.
     */
    public static <TItem> Dialog singleChoice(Context context_, String caption_, TItem[] items_, int selectedIndex_, ItemConverter<TItem, CharSequence> converter_, Action1<Integer> okAction_) {        
        CharSequence[] items = CxArrays.convert(items_, new CharSequence[items_.length], converter_);
        return singleChoice(context_, caption_, items, selectedIndex_, false, okAction_, null);
    }
    
    /**
     * Non-cancelable Collection form; the target array is sized from items_.size().
     */
    public static <TItem> Dialog singleChoice(Context context_, String caption_, Collection<TItem> items_, int selectedIndex_, ItemConverter<TItem, CharSequence> converter_, Action1<Integer> okAction_) {
        CharSequence[] items = CxArrays.convert(items_, new CharSequence[items_.size()], converter_);
        return singleChoice(context_, caption_, items, selectedIndex_, false, okAction_, null);
    }        

    /**
     * Collection form in which the caller decides cancelability and supplies the cancel callback.
     */
    public static <TItem> Dialog singleChoice(Context context_, String caption_, Collection<TItem> items_, int selectedIndex_, boolean isCancelable_, ItemConverter<TItem, CharSequence> converter_, Action1<Integer> okAction_, Action1<Boolean> cancelAction_) {
        CharSequence[] items = CxArrays.convert(items_, new CharSequence[items_.size()], converter_);
        return singleChoice(context_, caption_, items, selectedIndex_, isCancelable_, okAction_, cancelAction_);
    }        

    /**
     * End of the flat family: a null title_ gets the default title, then a CxDialogSingleChoice is
     * built, shown and returned.
     */
    public static Dialog singleChoice(Context context_, String title_, CharSequence[] items_, int selectedIndex_, boolean cancelable_, final Action1<Integer> okAction_, final Action1<Boolean> cancelAction_) {        
        CxDialogSingleChoice dialog = new CxDialogSingleChoice(context_, cancelable_, title_ == null ? "Выберите элемент" : title_, items_, selectedIndex_, okAction_, cancelAction_);
        dialog.show();
        return dialog;        
    }        

    /**
     * Grouped variant that passes -1 as the group image ID; okAction_ receives the chosen item
     * itself rather than its index.
     */
    public static <TItem extends NamedItem> Dialog singleChoiceGrouped(Context context_, String title_, List<TItem> items_, int selectedIndex_, boolean cancelable_, Action1<TItem> okAction_, Action1<Boolean> cancelAction_, final ItemConverter<TItem, String> getGroupCaption_, final int itemImageID_, final int selectedItemImageID_, boolean expand_, boolean singleClick_) {        
        return singleChoiceGrouped(context_, title_, items_, selectedIndex_, cancelable_, okAction_, cancelAction_, getGroupCaption_, -1, itemImageID_, selectedItemImageID_, expand_, singleClick_);

    }        

    /**
     * Same as above but with singleClick_ fixed to false, so tapping an item only selects it.
     */
    public static <TItem extends NamedItem> Dialog singleChoiceGrouped(Context context_, String title_, List<TItem> items_, int selectedIndex_, boolean cancelable_, Action1<TItem> okAction_, Action1<Boolean> cancelAction_, final ItemConverter<TItem, String> getGroupCaption_, final int itemImageID_, final int selectedItemImageID_, boolean expand_) {        
        return singleChoiceGrouped(context_, title_, items_, selectedIndex_, cancelable_, okAction_, cancelAction_, getGroupCaption_, -1, itemImageID_, selectedItemImageID_, expand_, false);
    }        

    public static <TItem extends NamedItem> Dialog singleChoiceGrouped(Context context_, String title_, List<TItem> items_, int selectedIndex_, boolean cancelable_, Action1<TItem> okAction_, Action1<Boolean> cancelAction_, final ItemConverter<TItem, String> getGroupCaption_, final int groupImageID_, final int itemImageID_, final int selectedItemImageID_, boolean expand_, boolean singleClick_) {        
        // Supplies the default OK and Cancel captions.
        return singleChoiceGrouped(context_, title_, items_, selectedIndex_, cancelable_, "Ок", "Отмена", okAction_, cancelAction_, getGroupCaption_, groupImageID_, itemImageID_, selectedItemImageID_, expand_, singleClick_);
    }        

    public static <TItem extends NamedItem> Dialog singleChoiceGrouped(Context context_, String title_, List<TItem> items_, int selectedIndex_, boolean cancelable_, String okText_, String cancelText_, Action1<TItem> okAction_, Action1<Boolean> cancelAction_, final ItemConverter<TItem, String> getGroupCaption_, final int groupImageID_, final int itemImageID_, final int selectedItemImageID_, boolean expand_, boolean singleClick_) {        
        // Always built with mustSelectItem_ true, so an out-of-range selectedIndex_ still starts
        // with the first item of the first group selected.
        CxGroupDialogSingleChoice<TItem> dialog = new CxGroupDialogSingleChoice<TItem>(context_, cancelable_, title_ == null ? "Выберите элемент" : title_, items_, selectedIndex_, okText_, cancelText_,
        		okAction_, cancelAction_, getGroupCaption_, groupImageID_, itemImageID_, selectedItemImageID_, expand_, singleClick_, true);
        dialog.show();
        return dialog;        
    }        

	/**
	 * Flat choice built on the stock AlertDialog list rather than CxDialogSingleChoice; with no
	 * item listener a tap only moves the check mark, and the result is read when OK is pressed.
	 */
	public static AlertDialog singleChoiceStd(Context context_, String caption_, CharSequence[] items_, int selectedIndex_, boolean isCancelable_, final Action1<Integer> okAction_, final Action1<Boolean> cancelAction_) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context_);
        
        dialog.setTitle(caption_ == null ? "Выберите элемент" : caption_);            
        dialog.setSingleChoiceItems(items_, selectedIndex_, null);                        
        dialog.setCancelable(isCancelable_);
        
        // When not cancelable, no Cancel button is added at all, and setCancelable(false) also
        // blocks the back key, so OK is the only way out.
        if (isCancelable_) {
            if (cancelAction_ == null) {
                dialog.setNegativeButton(android.R.string.cancel, _defaultOnCancelClickListener);
            } else {
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {                
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cancelAction_.perform(true);
                    }
                });                    
                
                // Registered only alongside a caller callback, so a back-key cancel reports false
                // while the Cancel button reports true.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelAction_.perform(false);
                    }
                });                    
            }
        }
                            
        return dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                AlertDialog alertDialog = (AlertDialog) dialog;
                
                // Read before dismissing; if nothing was ever checked (selectedIndex_ -1 and no
                // tap), this is ListView.INVALID_POSITION (-1), and okAction_ receives it as is.
                int selectedPosition = alertDialog.getListView().getCheckedItemPosition();
                
                dialog.dismiss();
                
                okAction_.perform(selectedPosition);

            }
        }).show();        
    }    
    
    /**
     * Prompts for a decimal number, prefilled from value_ when it is non-null, and passes the
     * parsed Double to okAction_.
     */
    public static AlertDialog inputDouble(final Context context_, String caption_, Double value_, final Action1<Double> okAction_, final Action1<Boolean> cancelAction_) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context_);
        
        dialog.setTitle(caption_ == null ? "Введите значение" : caption_);     
        
        final EditText input = new EditText(context_);
        // Numeric keyboard with a decimal point; without TYPE_NUMBER_FLAG_SIGNED the field accepts
        // no minus sign.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        
        if (value_ != null) {
            String valueText = value_.toString();
            
            input.setText(valueText);
            // Puts the cursor after the prefilled text; for example, value 12.5 gives the text
            // "12.5" with the cursor at 4.
            input.setSelection(valueText.length());
        }
        
        dialog.setView(input);
        
        if (cancelAction_ == null) {
            dialog.setNegativeButton(android.R.string.cancel, _defaultOnCancelClickListener);
        } else {
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {                
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    cancelAction_.perform(true);
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelAction_.perform(false);
                }
            });                    
        }
                            
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // The dialog is dismissed before parsing, so it closes even when the text turns
                // out empty or invalid.
                dialog.dismiss();                
                
                String text = input.getText().toString();
                
                // Empty input calls neither callback; the dialog just closes.
                if (text != null && text.length() > 0) {
                    try {
                        // Double.valueOf does not depend on the locale: "1.5" parses, while "1,5"
                        // throws NumberFormatException and is handled below.
                        Double value = Double.valueOf(text);
                        okAction_.perform(value);
                    } catch (NumberFormatException ex) {
                        // On a parse failure the error is logged and, when the context is a
                        // CxActivity, a toast shows the rejected text; okAction_ is not called.
                        CxLog.d(40, ex, "inputCxDialogs.inputDouble: Invalid number");
                        
                        //Неверный формат числа                        
                        if (context_ instanceof CxActivity) {
                            ((CxActivity)context_).showToast("Некорректное значение: " + text);
                        }
                    }
                }                
            }
        });        
        
        return dialog.show();
    }

}
