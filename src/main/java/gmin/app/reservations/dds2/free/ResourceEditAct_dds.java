/*
 * Edits one stored resource: its short name, description, list position, child discount,
 * background and text colors, and its list of prices. onCreate reads the "sid" extra, where -1
 * means a new resource. It also wires the buttons, opens the DatabaseHelper and builds the shared
 * row layout params. onStart then fills the fields once and builds one table row per stored price.
 * Dialog results come back through the Handler.Callback fields, which change the colors, the price
 * rows or stored prices. On OK, onButtonClick writes the resource first, then walks the table rows
 * to insert or update each price under the resulting id.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.absence.AppointmentRecord;
import app.absence.DbSetup;
import app.absence.DatabaseHelper;
import app.absence.DeleteConfirmDialogs;
import app.absence.FooterMenuAnimator;
import app.absence.ItemListDialogs;
import app.absence.PriceDao;
import app.absence.ResourceChooser;
import app.absence.ServiceRepository;
import app.absence.ThemeUtils;
import widgets.WordImageButton;
import app.absence.WebCalSync;
import gmin.app.lib.modcsappcommon.ColorPickerActCL;
import gmin.app.reservations.dds2.free.rmd.ReminderService;

import java.util.ArrayList;

public class ResourceEditAct_dds extends Activity {

	/**
	 * Alias of this, so anonymous listeners and the inner view classes can reach the Activity
	 * without a qualified this.
	 */
	Activity activity = this;
	private FooterMenuAnimator footerMenuAnimator;

	TextView headerLabel;

	EditText shortNameEdit;

	EditText descriptionEdit;

	DatabaseHelper dbHelper;
	
	/**
	 * -1 means the resource is not stored yet. It is replaced on save by the id insertService
	 * returns, so the later price inserts use the new id.
	 */
	long resourceId;
	
	/**
	 * Built in onCreate as a leading space plus the first configured payment unit, and shown after
	 * every amount field.
	 */
	private String unitPrefix = "";
	
	/**
	 * Set by a stored row's delete button just before the confirmation dialog, and read by
	 * removePriceCallback. -1 means no database row to delete.
	 */
	private long selectedPriceId = -1; 
	 
	/**
	 * Created in onCreate and shared by every price row. They are null before that, so rows can
	 * only be built after onCreate.
	 */
	TableRow.LayoutParams nameLayoutParams = null;
	TableRow.LayoutParams buttonLayoutParams = null;
	/**
	 * White background is the default look: the color button then shows a drawable instead of a
	 * color, and its text is forced to white.
	 */
	private int bgColor = Color.WHITE;
	private int textColor = Color.WHITE;
	
	/**
	 * Both baselines stay null for a new resource. That makes the save step always record the sync
	 * timestamp.
	 */
	private String originalShortName = null;
	private Integer originalColor = null;
	private boolean fieldsLoaded = false;
	
	@Override
	protected void onStart(){
		super.onStart();
		// The fields are loaded on the first start only, so coming back from the color picker
		// keeps the unsaved edits.
		if (fieldsLoaded) return;
		fieldsLoaded = true;
		// Column names are string resources, so every ContentValues key below is looked up through
		// res or getString.
		Resources res = getApplicationContext().getResources();
    
    
		// New resource: list position defaults to 1 and child discount to 0, with the default
		// white look.
		if (resourceId == -1) {
			this.headerLabel.setText(res.getString(R.string.text_new_service_data_text));

			((EditText) findViewById(R.id.listposition_value_et)).setText("1");
			((EditText) findViewById(R.id.child_discount_et)).setText("0");
			
			bgColor = Color.WHITE;
			textColor = Color.WHITE;
			findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
		} else {
			// Reads the stored row; its values are keyed by the same column-name strings used when
			// saving.
			ContentValues values = ServiceRepository.get(this.resourceId,this.activity, this.dbHelper);

			String shortName = values.getAsString(res.getString(R.string.tc_res_shortName));
			// The baseline name is the stored value, so the change check on save compares
			// against it.
			if (this.originalShortName == null) {
				this.originalShortName = shortName;
			}
			String descr = values.getAsString(res.getString(R.string.tc_res_note));

			this.shortNameEdit.setText(shortName);

			this.descriptionEdit.setText(descr);
			
			((EditText) findViewById(R.id.listposition_value_et))
					.setText("" + values.getAsInteger(res.getString(R.string.tc_res_list_position)));

			((EditText) findViewById(R.id.child_discount_et)).setText(
					"" + values.getAsInteger(getString(R.string.tc_res_child_discount)));
			
			
			// Both colors are read as boxed Integers and unboxed into the int fields.
			bgColor = values.getAsInteger(getString(R.string.tc_res_color));
			
			textColor = values.getAsInteger(getString(R.string.tc_res_textcolor));
			if (this.originalColor == null) {
				// Boxed copy, because the save step compares it with the saved value through
				// equals.
				this.originalColor = new Integer(bgColor);
			}
			// A stored white background always shows the drawable and white text, whatever text
			// color was stored.
			if (bgColor == Color.WHITE) {
				findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
				textColor = Color.WHITE;
			} else {
				findViewById(R.id.bgcolor_btn).setBackgroundColor(bgColor);
			}
		}
		((TextView) findViewById(R.id.bgcolor_btn)).setTextColor(textColor);

		// Built after the fields, so the child discount section's visibility matches the loaded
		// charge types.
		this.loadPriceRows();

	}
	
	private void addPriceRow(ContentValues from) {
		// A price id of -1 marks a row not yet stored. Kind 1 is the name field and kind 2 the
		// amount field, and the charge type starts as per hour (-9998). "from" (or null) fills in
		// a copied price.
		EditText et1 = new PriceEditText(activity,-1,1);
		// Single-line name field, at least 7 ems wide and centered.
		et1.setSingleLine();
		et1.setMinEms(7);
		et1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		EditText et2 = new PriceEditText(activity,-1,2);
		et2.setSingleLine();
		et2.setMinEms(3);
		// Decimal number keyboard for the amount.
		et2.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		et2.setGravity(Gravity.RIGHT |Gravity.CENTER_VERTICAL);
		if (from != null) {
			et1.setText(from.getAsString(getString(R.string.tc_rp_name)));
			// Copied amounts show Double.toString output, e.g. 12.0 or 12.5, unlike the rounded
			// format loadPriceRows uses.
			et2.setText("" + from.getAsDouble(getString(R.string.tc_rp_price)));
		}
		 
		TextView tv = new TextView(activity);
		ThemeUtils.applyTextAppearance(activity, tv, R.style.textInput_style);
		tv.setText(unitPrefix);
		tv.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textBlueColor));
		tv.setPadding(activity.getResources()
				.getDimensionPixelSize(R.dimen.dialog_btn_padding), 1,
				activity.getResources()
						.getDimensionPixelSize(R.dimen.dialog_btn_padding), 1);
		tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		
		// The button keeps the charge code; its label is derived from that code in updateLabel.
		Button btn1 = new ChargeTypeButton(activity,-1,
				from == null ? -9998 : from.getAsInteger(getString(R.string.tc_rp_charge_type)));
		btn1.setPadding(activity.getResources()
				.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0,
				activity.getResources()
						.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);
		
		// Tapping opens the charge type list; the picked item's id comes back in msg.arg1 and is
		// applied to this same button.
		btn1.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(final View view) {
	        	ItemListDialogs.showItemListDialog(ResourceEditAct_dds.this.activity,activity.getString(R.string.text_ChargeTypeC),ItemListDialogs.MODE_RESOURCE_CHARGE_DDS, 
	  				   new android.os.Handler.Callback() {
			   @Override
			   public boolean handleMessage(Message msg) {
			 	  onChargeTypeSelected(view,msg);	
				  return false;	
			   }
		   });
	        }
	    });
		
		// Trash icon picked by theme: themes numbered below THEME_LIGHT get the white icon, the
		// others the black one.
		ImageView imgivbtn = new WordImageButton(activity);
		imgivbtn.setContentDescription(activity.getString(R.string.set_delete));
		
		imgivbtn.setImageResource( 
				ThemeUtils.getThemeId(activity) < ThemeUtils.THEME_LIGHT ? 
						R.drawable.ic_trash_white : R.drawable.ic_trash_black);
		
		imgivbtn.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.formButtonBackground));
			
		
		imgivbtn.setClickable(true);
		 
		imgivbtn.setPadding(activity.getResources()
				.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources()
						.getDimensionPixelSize(R.dimen.dialog_btn_padding), activity.getResources()
								.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources()
										.getDimensionPixelSize(R.dimen.dialog_btn_padding));

		// Column order is name, amount, unit, charge type, trash. The save loop finds the fields
		// by their class and kind, not by position.
		TableRow tr = new TableRow(activity);
		tr.addView(et1,nameLayoutParams);
		tr.addView(et2,nameLayoutParams);
		tr.addView(tv,nameLayoutParams);
		tr.addView(btn1,nameLayoutParams);
		tr.addView(imgivbtn,buttonLayoutParams);

		((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).addView(tr);
	}
	
	/**
	 * The child discount section is shown only if some row charges per person (-9996 per day, or
	 * -9995 per hour). Example: one per-hour row plus one per-day-and-person row shows it. When
	 * called from a ChargeTypeButton constructor, that button is not in the table yet, so it is
	 * counted only by a later scan.
	 */
	private void updateChildDiscountVisibility() {
		boolean childMode = false;
		for (int i = 0; i < ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildCount(); i++) {
			if (((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i) instanceof TableRow) {
				TableRow tr = (TableRow)((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i);
				for (int j = 0; j < tr.getChildCount(); j++) {
					if (tr.getChildAt(j) instanceof ChargeTypeButton) {
						int chargeType = ((ChargeTypeButton) tr.getChildAt(j)).getChargeType();
						if (chargeType == -9996 || chargeType == -9995) {
							childMode = true;
						}
					}
				}
			}
		} 
		if (childMode ) {
			findViewById(R.id.child_discount_ll).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.child_discount_ll).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Maps the dialog's item id in msg.arg1 to a charge code. The per-day items have both _dds and
	 * _ds ids mapping to the same code. Any other id gives -1 and leaves the button unchanged.
	 */
	private void onChargeTypeSelected(View view,Message msg) {
		if (!(view instanceof ChargeTypeButton)) {
			return;
		}
		int chargeType; 
		switch (msg.arg1) {
			case R.id.btn_resChargePerHour_dds:
				chargeType = -9998;
				 break;
				 
			case R.id.btn_resChargePerHourAndPerson_dds:
				chargeType = -9995;
				break;
				
			case R.id.btn_resChargePerDay_dds:
			case R.id.btn_resChargePerDay_ds:	
				chargeType = -9997;
				break;	
				
				
			case R.id.btn_resChargePerDayAndPerson_dds:
			case R.id.btn_resChargePerDayAndPerson_ds:	
				chargeType = -9996;
				break;	
				
			default: chargeType = -1;
		}
		// setChargeType relabels the button and rescans the table, so the child discount section
		// follows the new choice.
		if (chargeType != -1 ) {
			 ((ChargeTypeButton)view ).setChargeType(chargeType);
		}
	}
	/**
	 * Handles OK and Cancel. Each finishing branch closes dbHelper and ends the Activity with a
	 * result. Early returns, such as an empty name or a failed insert, keep the screen open with
	 * its edits.
	 */
	private void onButtonClick(View v) {
		Intent intent;
		int resultcode;

		if (v.getId() == R.id.ok_btn) {

			ContentValues cv = new ContentValues();

			// An empty discount is stored as 0; any other text is parsed as a whole number.
			String discountStr = ((EditText) findViewById(R.id.child_discount_et))
					.getText().toString();
			if (discountStr == null || discountStr.isEmpty()) {
				cv.put(getString(R.string.tc_res_child_discount), 0);
			} else {
				cv.put(getString(R.string.tc_res_child_discount),Integer.parseInt(discountStr));
			}

			// The name is required. The shown message is the name label text, and nothing is
			// stored before this check.
			if ( shortNameEdit.getText().toString() == null || shortNameEdit.getText().toString().isEmpty() ) {
				ThemeUtils.showMessage(activity, getString(
						 R.string.text_service_shortName_label_text));
					return;
				}
			
			cv.put(this.getApplicationContext().getResources()
							.getString(R.string.tc_res_shortName), this.shortNameEdit
									.getText().toString().trim());

			cv.put(this.getApplicationContext().getResources()
							.getString(R.string.tc_res_note), this.descriptionEdit
									.getText().toString().trim());

			cv.put(this.getApplicationContext().getResources()
							.getString(R.string.tc_res_color), bgColor);
			
			cv.put(this.getApplicationContext().getResources()
							.getString(R.string.tc_res_textcolor), textColor);
			
			 
			// An empty or unparsable list position is left out of cv. An update then keeps the
			// stored position.
			if (((EditText) findViewById(R.id.listposition_value_et)).getText()
					.toString() == null
					|| ((EditText) findViewById(R.id.listposition_value_et)).getText()
							.toString().isEmpty()) {

			} else {
				try {
				    cv.put(this.getApplicationContext().getResources().getString(
								R.string.tc_res_list_position),
								Integer.parseInt(((EditText)findViewById(R.id.listposition_value_et)).getText().toString()));
				} catch (Exception ex) {
				}
			}

			// An update keeps the id. An insert also marks the resource as available (1) and takes
			// the returned id.
			if (this.resourceId != -1) {
				ServiceRepository.updateService(this.resourceId, cv, activity, this.dbHelper);
			} else {
				cv.put(this.getApplicationContext().getResources().getString(
								R.string.tc_res_available), 1);
				this.resourceId = ServiceRepository.insertService(cv, activity, this.dbHelper);
			}
			// A failed insert leaves resourceId at -1, so no prices are written and the screen
			// stays open.
			if (this.resourceId == -1) {
				return;
			}
			// Declared outside the row loop and carried between rows. A row that passes validation
			// has visited both fields and its button, so all three are overwritten for it.
			String namestr = null;
			double priceValue = 0.0;
			int priceType  = -1;
			for (int i = 0; i < ((TableLayout) activity.findViewById(R.id.pricelistrows_ll))
					.getChildCount(); i++) {
				if (((TableLayout) activity.findViewById(R.id.pricelistrows_ll))
						.getChildAt(i) instanceof TableRow) {
					TableRow tr = (TableRow) ((TableLayout) activity
							.findViewById(R.id.pricelistrows_ll)).getChildAt(i);
					boolean rowValid = true;
					// -9999 means the row held no PriceEditText. Such rows are skipped.
					long priceId = -9999;
					
					for (int j = 0; j < tr.getChildCount() && rowValid ; j++) {
						if (tr.getChildAt(j) instanceof PriceEditText) {
							priceId = ((PriceEditText) tr.getChildAt(j)).getPriceId();
							
							
							// Any empty field makes the row invalid and stops scanning it; the row
							// is skipped, not stored.
							if (((PriceEditText) tr.getChildAt(j)).getText()
									.toString() == null
									|| ((PriceEditText) tr.getChildAt(j)).getText()
											.toString().isEmpty()) {
								rowValid = false;
								break;
							}
							
							if (((PriceEditText) tr.getChildAt(j)).getFieldKind() == 1 ) {
								namestr = ((PriceEditText) tr.getChildAt(j)).getText().toString();
							} else {
	                            try {
	                            	// A comma decimal is accepted: "12,50" becomes 12.5. This also
	                            	// reads amounts formatted with a comma-decimal locale. A parse
	                            	// failure skips the row.
	                            	priceValue = Double
	                                .parseDouble(((PriceEditText) tr.getChildAt(j)).getText()
										.toString().replace(",", "."));
	                           
	                            } catch (Exception ex) {
	                            	rowValid = false;
								
	                            }
							}
						}
						
	                   if (tr.getChildAt(j) instanceof ChargeTypeButton ) {
	                	   priceType = ((ChargeTypeButton) tr.getChildAt(j)).getChargeType();
	                   }
					}
					if (rowValid == false || priceId == -9999 ) {
						continue;
					} 
					
					ContentValues cvr = new ContentValues();
					cvr.put(activity.getString(R.string.tc_rp_resource_id), resourceId);
					cvr.put(activity.getString(R.string.tc_rp_name), namestr);
					cvr.put(activity.getString(R.string.tc_rp_price), priceValue);
					cvr.put(activity.getString(R.string.tc_rp_charge_type),priceType);
					
					// Rows from addPriceRow carry id -1 and are inserted; loaded rows update their
					// own record. Deleted rows were already removed from the database by
					// removePriceCallback.
					if (priceId == -1) {
						PriceDao.insertPrice(cvr,activity,dbHelper);
					} else {
						PriceDao.updatePrice(priceId,cvr,activity,dbHelper);
					}
				}
			}
			// The sync timestamp is recorded for a new resource, or when the trimmed name or the
			// background color differs from the loaded one. Example: "Room A" saved again with
			// only a new description records nothing; changing the color does. Text color and
			// price changes alone do not record it.
			if (this.originalShortName == null || this.originalColor == null) {
				new WebCalSync().saveLastUpdateTs(activity, System.currentTimeMillis(),
						2);
			} else {
				if (( this.originalShortName != null) 
						&&
						( (this.originalShortName.equals(cv.getAsString(activity.getString(R.string.tc_res_shortName))) == false)
						  ||
					      (!this.originalColor.equals(cv.getAsInteger(getString(R.string.tc_res_color))))
					    )
				   ) {
					new WebCalSync().saveLastUpdateTs(activity, System.currentTimeMillis(),
							2);
				}
			}

			// Closed before finishing. onDestroy closes it as well.
			dbHelper.close();
			intent = new Intent();
			resultcode = RESULT_OK;
		} else if (v.getId() == R.id.delete_btn) {

			// Deleting needs a stored id; for a new resource this branch returns without
			// finishing.
			if ( this.resourceId == -1 ) {
				return;
			}
			ServiceRepository.deleteService(this.resourceId, activity, dbHelper);
			dbHelper.close();
			intent = new Intent();
			resultcode = RESULT_OK;

		} else if (v.getId() == R.id.cancel_btn) {
			dbHelper.close();
			intent = new Intent();
			resultcode = RESULT_CANCELED;
		} else {
			return;
		}
		// The result Intent carries no extras; only the result code tells OK from canceled.
		ResourceEditAct_dds.this.setResult(resultcode, intent);
		ResourceEditAct_dds.this.finish();

	}

	/**
	 * Builds one row per stored price. Each row carries its price id, so saving updates it and the
	 * trash button can delete it. With no prices, it hides the child discount section and returns
	 * without clearing the table, so unsaved rows stay.
	 */
	private void loadPriceRows() {
		ArrayList<AppointmentRecord> prices = PriceDao.loadPrices(this.resourceId, activity, dbHelper);
		if (prices == null || prices.size() == 0) {
			findViewById(R.id.child_discount_ll).setVisibility(View.GONE);
			return;
		}

		((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).removeAllViews();
		for (int i = 0; i < prices.size(); i++) {

			EditText et1 = new PriceEditText(activity,prices.get(i).getId(),1);
			et1.setSingleLine();
			et1.setMinEms(7);
			et1.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			et1.setText(prices.get(i).getValues().getAsString(activity.getString(R.string.tc_rp_name) ));
			
			EditText et2 = new PriceEditText(activity,prices.get(i).getId(),2);
			et2.setSingleLine();
			et2.setMinEms(3);
			et2.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
			et2.setGravity(Gravity.RIGHT |Gravity.CENTER_VERTICAL);
			double val = prices.get(i).getValues().getAsDouble(activity.getString(R.string.tc_rp_price));
			// Whole amounts show no decimals and others show two: 12.0 gives "12", 12.5 gives
			// "12.50". String.format uses the default locale, so the separator may be a comma; the
			// save step accepts that.
			et2.setText(String.format( (val % 1 > 0) ? "%.2f" : "%.0f",val));
			 
			TextView tv = new TextView(activity);
			ThemeUtils.applyTextAppearance(activity, tv, R.style.textInput_style);
			tv.setText(unitPrefix);
			tv.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textBlueColor));
			tv.setPadding(activity.getResources()
					.getDimensionPixelSize(R.dimen.dialog_btn_padding), 1,
					activity.getResources()
							.getDimensionPixelSize(R.dimen.dialog_btn_padding), 1);
			tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			
			
			// The button starts with the stored charge code for this price.
			Button btn1 = new ChargeTypeButton(activity,prices.get(i).getId(),prices.get(i).getValues().getAsInteger(getString(R.string.tc_rp_charge_type)));
			btn1.setPadding(activity.getResources()
					.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0,
					activity.getResources()
							.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);
			
			btn1.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(final View view) {
		        	ItemListDialogs.showItemListDialog(ResourceEditAct_dds.this.activity,activity.getString(R.string.text_ChargeTypeC),ItemListDialogs.MODE_RESOURCE_CHARGE_DDS, 
		  				   new android.os.Handler.Callback() {
				   @Override
				   public boolean handleMessage(Message msg) {
				 	  onChargeTypeSelected(view,msg);	
					  return false;	
				   }
			   });
		        }
		    });
			
			
			// Keeps the price id. Its click stores that id in selectedPriceId before asking for
			// confirmation.
			final DeleteImageView imgivbtn = new DeleteImageView(activity,prices.get(i).getId());
			imgivbtn.setClickable(true);
			
			
			imgivbtn.setPadding(activity.getResources()
					.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources()
							.getDimensionPixelSize(R.dimen.dialog_btn_padding), activity.getResources()
									.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources()
											.getDimensionPixelSize(R.dimen.dialog_btn_padding));
			
			imgivbtn.setOnClickListener(new View.OnClickListener() { 
				@Override
			    public void onClick(final View view) {
				   selectedPriceId = imgivbtn.getPriceId();	
				   DeleteConfirmDialogs.showDeleteConfirm(view,"?",removePriceCallback,false);
				}
			});

		    TableRow tr = new TableRow(activity);
		    tr.addView(et1,nameLayoutParams);
		    tr.addView(et2,nameLayoutParams);
		    tr.addView(tv,nameLayoutParams);
		    tr.addView(btn1,nameLayoutParams);
		    tr.addView(imgivbtn,buttonLayoutParams);
			
			((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).addView(tr,
							nameLayoutParams);
		}
		// Runs after every row is in the table; the per-button scans during construction could not
		// see their own rows.
		updateChildDiscountVisibility();
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 7092 is the request code colorPickCallback uses for the picker. The "cb" extra holds the
		// new background color and replaces the shown color directly. The text color is left as it
		// was.
		if (requestCode == 7092 && data != null ) {
			if (data.hasExtra("cb") ) {
				 this.bgColor = data.getIntExtra("cb",Color.WHITE);
				 findViewById(R.id.bgcolor_btn).setBackgroundColor( bgColor);
			}
				 
		}
	}
	
	/**
	 * msg.obj carries the chosen resource id as a Long; null or -1 means nothing was chosen. Only
	 * the description field changes, and it is stored on save.
	 */
	Handler.Callback descriptionCopyCallback = new Handler.Callback() {
		   @Override
		   public boolean handleMessage(Message msg) {
			   if (msg.obj == null ) return false;
			   long sourceId = (Long)msg.obj; 
			   if ( sourceId == -1 ) return false;
			   ContentValues stc = ServiceRepository.get(sourceId,activity,dbHelper);
			   final String note = stc.getAsString(getString(R.string.tc_res_note));

			   EditText et = (EditText) ResourceEditAct_dds.this.findViewById(R.id.srvc_description_editText);
			   et.setText(""+note);
			   return true;	
		   }
	};
	
	/**
	 * Copies another resource's prices into this one. For a stored resource the copy is written to
	 * the database at once, not on save. With a source that has no prices, all current prices are
	 * deleted. Otherwise existing records are overwritten in place, position by position, and then
	 * the extra source prices are inserted or the surplus old ones deleted.
	 */
	Handler.Callback priceCopyCallback = new Handler.Callback() {
		@Override
		   public boolean handleMessage(Message msg) {
			   if (msg.obj == null ) return false;
			   long sourceId = (Long)msg.obj; 
			   if ( sourceId == -1 ) return false;
			   
			   
				ArrayList<AppointmentRecord> oldPrices = PriceDao.loadPrices(resourceId, activity, dbHelper);
				
				if (oldPrices == null) {
					oldPrices = new ArrayList<AppointmentRecord>();
				} 
			
				ArrayList<AppointmentRecord> prices = PriceDao.loadPrices(sourceId, activity, dbHelper);
				if (resourceId == -1) {
					// A new resource has no id yet: the copied prices become unsaved rows, stored
					// with the resource on save (and dropped on cancel).
					((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).removeAllViews();
					if (prices != null && prices.size() != 0) {
						for (AppointmentRecord p : prices) addPriceRow(p.getValues());
						((EditText) findViewById(R.id.child_discount_et)).setText(
								"" + ServiceRepository.get(sourceId,activity,dbHelper).getAsInteger(getString(R.string.tc_res_child_discount)));
					}
				} else if (prices == null || prices.size() == 0) {
					PriceDao.deleteAllPrices(resourceId, activity, dbHelper);
					((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).removeAllViews();
				} else {
					int idx = 0;
					// Example, 2 old and 3 source prices: indexes 0 and 1 are updated, the loop
					// ends with idx 2, and source[2] is inserted. With 3 old and 2 source: index 1
					// updates, then idx jumps to 2 and breaks, and old[2] is deleted.
					for (idx = 0; (idx < oldPrices.size()) ; idx++) {
						ContentValues cvp = prices.get(idx).getValues();
						cvp.put(getString(R.string.tc_rp_resource_id), resourceId);
						PriceDao.updatePrice(oldPrices.get(idx).getId(),cvp,activity,dbHelper);
						if (idx >= (prices.size() - 1)) {
							idx++;
							break;
						}
					}
					if (oldPrices.size() < prices.size()) {
					for (; idx < prices.size(); idx++) {
						ContentValues cvp = prices.get(idx).getValues();
						cvp.put(getString(R.string.tc_rp_resource_id), resourceId);
						PriceDao.insertPrice(cvp,activity,dbHelper);
					}
					} else if (oldPrices.size() > prices.size()){
						for (; idx < oldPrices.size(); idx++) {
							PriceDao.deletePrice(oldPrices.get(idx).getId(),activity,dbHelper);
						}
					}
					// The source's child discount goes into the field only; it is stored when this
					// resource is saved.
					ContentValues stc = ServiceRepository.get(sourceId,activity,dbHelper);

					((EditText) findViewById(R.id.child_discount_et)).setText(
							"" + stc.getAsInteger(getString(R.string.tc_res_child_discount)));
				}


				// Reloads the stored rows. When nothing is stored, the early return keeps the
				// unsaved rows added above.
				loadPriceRows();
				// Rescans after rows may have been added by addPriceRow, which does not rescan on
				// its own.
				updateChildDiscountVisibility();
			return true;	
		   }
	};
	
	/**
	 * The add-price menu either appends a blank unsaved row or lets the user pick a resource whose
	 * prices are copied.
	 */
	Handler.Callback addPriceCallback = new Handler.Callback() {
		@Override
		   public boolean handleMessage(Message msg) {
			  int btnid = msg.arg1;
			  if (btnid == R.id.btn_add_new) {
				  addPriceRow(null);
			  } else if (btnid == R.id.btn_copy_from) {
				  ResourceChooser.showResourceChooser(activity, dbHelper, priceCopyCallback);
			  }
			  return true;	
		   }
	    };
	    
	    /**
	     * The color menu changes only the in-memory colors and the color button; they are stored
	     * on save. The picker case continues to the shared text-color update below; unknown items
	     * return before it.
	     */
	    Handler.Callback colorPickCallback = new Handler.Callback() {
			   @Override
			   public boolean handleMessage(Message msg) {
				  int btnid = msg.arg1;
				  if (btnid == R.id.btn_color_pick) {
					  Intent intent = new Intent(activity, ColorPickerActCL.class);

						// Passes the current theme id to the picker under "thx"; the chosen color
						// comes back through onActivityResult.
						intent.putExtra("thx",ThemeUtils.getThemeId(activity));
						  
						ResourceEditAct_dds.this.startActivityForResult(intent,7092);
				  } else if (btnid == R.id.btn_color_copy) {
					   ResourceChooser.showResourceChooser(activity, dbHelper, 
							   new android.os.Handler.Callback() {
							   @Override
							   public boolean handleMessage(Message msg) {
								 if (msg.obj == null ) return false;
								 long sourceId = (Long)msg.obj; 
								 if ( sourceId == -1 ) return false;
								 // dbHelper is read when the callback runs, so it is the helper
								 // created in onCreate.
								 if (dbHelper == null) return false;
								 ContentValues schv = ServiceRepository.get(sourceId,activity,dbHelper);
								 if (schv != null && schv.size() != 0) {
										// Copied colors follow the same white rule as onStart: a
										// white background forces white text and the drawable.
										bgColor = schv.getAsInteger(getString(R.string.tc_res_color));
										textColor = schv.getAsInteger(getString(R.string.tc_res_textcolor));
										if (bgColor == Color.WHITE) {
											findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
											textColor = Color.WHITE;
										} else {
											findViewById(R.id.bgcolor_btn).setBackgroundColor(bgColor);
										}
										((TextView)findViewById(R.id.bgcolor_btn)).setTextColor(textColor);
								 }
								 return false;	
							   }
						   });
				  } else if (btnid == R.id.btn_color_default) {
						bgColor = Color.WHITE;
						textColor = Color.WHITE;
						findViewById(R.id.bgcolor_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
				  } else if (btnid == R.id.btn_textcolor) {
					  // Toggles the text color between black and white. Any non-white value
					  // becomes white.
					  if (textColor == Color.WHITE ) {
						  textColor = Color.BLACK;
					  } else {
						  textColor = Color.WHITE; 
					  }
				  } else {
					  return true;
				  }
				  ((TextView) findViewById(R.id.bgcolor_btn)).setTextColor(textColor);
				  return true;	
			   }
    };  
	  
	  
	/**
	 * Acts only on the confirmation's OK and only for a stored resource. It deletes the resource,
	 * sends the "RM" and then the "ST" reminder actions, and finishes with RESULT_OK.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {
		   @Override
		   public boolean handleMessage(Message msg) {
			  int btnid = msg.arg1;
			  if (btnid == R.id.ok_btn && resourceId != -1) {
				  ServiceRepository.deleteService(resourceId,activity,dbHelper);
				  ReminderService.dispatchReminderAction(activity, "RM", "");
				  ReminderService.dispatchReminderAction(activity, "ST", "");
				  ResourceEditAct_dds.this.setResult(RESULT_OK);
				  ResourceEditAct_dds.this.finish();
			  }
			  return false;	
		   }
	};

	/**
	 * Deletes the chosen price from the database, then removes the first table row whose field
	 * carries that id. Returning right after removeViewAt keeps the loop from running on shifted
	 * indexes.
	 */
	Handler.Callback removePriceCallback = new Handler.Callback() {
		   @Override
		   public boolean handleMessage(Message msg) {
			  int btnid = msg.arg1;
			  if (btnid != R.id.ok_btn) {
				  return false;
			  }
			  if (selectedPriceId != -1) {
				  PriceDao.deletePrice(selectedPriceId,activity,dbHelper);
			  }
			  
			  for (int i = 0; i < ((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildCount() ; i++) {
					if (((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i) instanceof TableRow ) {
						TableRow tr = (TableRow)((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).getChildAt(i);
				
						for (int j = 0; j < tr.getChildCount(); j++) 	{
							if (tr.getChildAt(j) instanceof PriceEditText && selectedPriceId == ((PriceEditText)tr.getChildAt(j)).getPriceId() ) {
								((TableLayout) activity.findViewById(R.id.pricelistrows_ll)).removeViewAt(i);
								return false;
							}
						}
					}
				}
			  return false;	
		   }
	};	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		// The theme is applied before the layout is inflated, so inflated views pick it up.
		ThemeUtils.applyTheme(activity);

		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.resource_edit_act);

		 // -1 marks a new resource; the rest of the class tests against this value.
		 resourceId = getIntent().getLongExtra("sid", -1);
		
		this.headerLabel = ((TextView) this.findViewById(R.id.hdr_label));
		this.shortNameEdit = ((EditText) this.findViewById(R.id.srvc_shortName_editText));
		this.descriptionEdit = ((EditText) this.findViewById(R.id.srvc_description_editText));
		
		// The color button opens the color menu handled by colorPickCallback.
		findViewById(R.id.bgcolor_btn).setOnClickListener( new View.OnClickListener() {
			   @Override
			   public void onClick(final View view) {
				   ItemListDialogs.showItemListDialog(activity,"?",ItemListDialogs.MODE_RESOURCE_COLOR, colorPickCallback);
			   }
		});
		  
		findViewById(R.id.add_price_iv).setOnClickListener( new View.OnClickListener() {
			   @Override
			   public void onClick(final View view) {
				   ItemListDialogs.showItemListDialog(activity,"?",ItemListDialogs.MODE_RESOURCE_DATA, addPriceCallback);
			   }
		});
		
		
		 // The description copy chooser receives dbHelper when clicked, after onCreate has set it.
		 findViewById(R.id.cp_descr_btn).setOnClickListener( new View.OnClickListener() {
			   @Override
			   public void onClick(final View view) {
				   ResourceChooser.showResourceChooser(activity, dbHelper, descriptionCopyCallback);
			   }
		});
		  
		  
	    findViewById(R.id.ok_btn).setOnClickListener( new View.OnClickListener() {
				   @Override
				   public void onClick(final View view) {
					   onButtonClick(view);
				   }
		});
		
		View dbv = findViewById(R.id.delete_btn);
		// A new resource has nothing to delete, so its delete button is hidden.
		if ( this.resourceId == -1) {
			dbv.setVisibility(View.GONE);
		} else {
			dbv.setOnClickListener( new View.OnClickListener() {
					   @Override
					   public void onClick(final View view) {
						   DeleteConfirmDialogs.showDeleteConfirm(view,"", deleteCallback, false);
					   }
			});
		}

		
		
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonClick(v);
			}
		});

		// Created after the listeners are set. They only use it when clicked.
		this.dbHelper = new DatabaseHelper(this.getApplicationContext());

		InputFilter[] fa = new InputFilter[1];
		// Limits the short name to 25 characters.
		fa[0] = new InputFilter.LengthFilter(25);

		shortNameEdit.setFilters(fa);
		
		DbSetup dbSetup = new DbSetup(this.getApplicationContext());
		
		String units = dbSetup.getConfigValue(activity.getString(R.string.appCfg_paymentUnits)).trim();
		// Splits the configured units on commas or spaces. "EUR, USD" gives " EUR" as the prefix;
		// an empty setting gives a single space.
		String[] units_e = units.split("[,\\ ]");
		
		unitPrefix = " " + units_e[0];
		
		// Shared by the text fields, unit label and charge button, with half the padding on each
		// side.
		nameLayoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

		nameLayoutParams.setMargins(
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
		nameLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		// The trash button fills the row height, with fuller margins.
		buttonLayoutParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);

		buttonLayoutParams.setMargins(
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin));
		buttonLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		this.footerMenuAnimator= new FooterMenuAnimator();
	    this.footerMenuAnimator.setupFooterMenu(activity);
 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}

	/**
	 * Holds one row's charge code and shows its label. Clicks are disabled here; setting a click
	 * listener later makes the button clickable again.
	 */
	class ChargeTypeButton extends Button {
	
		private int chargeType;
	
		public ChargeTypeButton(Context c,long priceId,int chargeType) {
			super(c);
			this.chargeType = chargeType;
			this.setClickable(false);
			
			ThemeUtils.applyTextAppearance(activity, this, R.style.dataForm_labelStyle);
			this.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.formBtnTextColor));
			this.setAllCaps(false);
			this.setBackgroundResource(
					ThemeUtils.getAttrResId(c, R.attr.formButtonBackground));
			
			 
			
			 updateLabel();
		}
		/**
		 * Unknown codes keep the current text. Every label change rescans the table for per-person
		 * charges.
		 */
		private void updateLabel() {
			switch (this.chargeType) {
			case -9997:
				   setText(activity.getString(R.string.text_chargePerDay));
				   break;
			case -9998:	   
			       setText(activity.getString(R.string.text_chargePerHour));
			       break;
			case -9996:	   
			       setText(activity.getString(R.string.text_chargePerDayPerson));
		         break;
			case -9995:	   
			       setText(activity.getString(R.string.text_chargePerHourPerson));
			     break;
			default:
				break;
			}
			updateChildDiscountVisibility();
		}
		public int getChargeType() {
			return chargeType;
		}
	
		/**
		 * Called from onChargeTypeSelected; the new label and the visibility scan follow at once.
		 */
		public void setChargeType(int chargeType) {
			this.chargeType = chargeType;
			updateLabel();
		}
	}

	/**
	 * One price input: kind 1 is the name and kind 2 the amount. The price id is -1 for unsaved
	 * rows.
	 */
	class PriceEditText extends EditText {
		private long priceId;
		private int kind;
		
		public PriceEditText(Context c,long priceId,int kind) {
			super(c);
			this.priceId = priceId;
			this.kind = kind;
			
			// The Context-taking setTextAppearance is used only below API 23 (M), where the newer
			// overload is missing.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				this.setTextAppearance(activity, R.style.textInput_style);
			} else {
				this.setTextAppearance(R.style.textInput_style);
			}
			this.setTextColor(ThemeUtils.getAttrColor(c, R.attr.textWhiteColor));
			this.setBackgroundResource(ThemeUtils.getAttrResId(c, R.attr.textInputBackground));
			 
		}
		public long getPriceId() {
			return priceId;
		}
		public long getFieldKind() {
			return kind;
		}
	}

	/**
	 * Trash button for a stored price. It carries the price id that removePriceCallback deletes
	 * and looks for in the table.
	 */
	class DeleteImageView extends WordImageButton {
		
		private long priceId;
		
		public DeleteImageView(Context c,long priceId) {
			super(c);
			this.priceId = priceId;
			this.setContentDescription(c.getString(R.string.set_delete));
			this.setImageResource(
					ThemeUtils.getThemeId(activity) < ThemeUtils.THEME_LIGHT ? 
							R.drawable.ic_trash_white : R.drawable.ic_trash_black);
			this.setBackgroundResource(ThemeUtils.getAttrResId(c, R.attr.formButtonBackground));
		}
		
		public long getPriceId() {
			return priceId;
		}
		 
	}
}
