/*
 * Lets the user pick services for a reservation, set a quantity and price for each, and see a
 * running price total, then hands the selection back to the calling activity as a string extra.
 * onCreate reads the duration, the adult and child counts and any earlier selection from the
 * intent into static fields. onStart, and each RESULT_OK return from the service editor, calls
 * rebuildServiceRows, which draws two parallel column layouts from the service table. Checkbox,
 * quantity and price listeners keep the shared selectedServices list in step with the views, and
 * each of them calls updateTotal. confirmSelection turns the checked rows into a string and
 * finishes.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.DbSetup;
import app.absence.FooterMenuAnimator;
import app.absence.ReservationRepository;
import app.absence.ServiceDao;
import app.absence.ThemeUtils;
import model.SelectedService;

public class ServiceSelectAct_dds extends Activity {

	/**
	 * Kept as a Context handle that anonymous listeners and inner view classes can reach without
	 * writing ServiceSelectAct_dds.this.
	 */
	Activity activity=this; 
	private DatabaseHelper dbHelper;
	/**
	 * Created in onCreate and used only to look up the payment unit.
	 */
	private DbSetup appConfig;

	/**
	 * These values are static, so they are shared by every instance of this activity. onCreate
	 * overwrites them from the intent each time. reservationDuration is in milliseconds.
	 */
	private static long reservationDuration=-1;
	private static int adultCount=0;
	private static int childCount=0;
	private static ArrayList<SelectedService>  selectedServices;
	/**
	 * Starts as a single space; onCreate replaces it with a leading space plus the first
	 * configured unit, so it can be appended straight after a number.
	 */
	String paymentUnit=" ";
	private FooterMenuAnimator footerMenuAnimator; 

	/**
	 * Checkbox that remembers which service row it belongs to, so listeners and the total can map
	 * a click back to a database id.
	 */
	class ServiceCheckBox extends CheckBox {
		private long serviceId;
		
		public ServiceCheckBox(Context context,long serviceId) {
			super(context);
			this.serviceId=serviceId;
		}
		public long getServiceId() { return serviceId; }
	}

	/**
	 * The serviceId argument is accepted but not stored; these views are found by type inside a
	 * ServiceRowLayout, whose own id names the service.
	 */
	class QuantityTextView extends TextView{
		public QuantityTextView(Context context, long serviceId) {
			super(context);
		}
	}
	
	/**
	 * Editable quantity field, used only for services of charge type -9996; its id is what the
	 * text watcher matches against selectedServices.
	 */
	class QuantityEditText extends EditText{
		private long serviceId;
		
		public QuantityEditText(Context context,long serviceId) {
			super(context);
			this.serviceId=serviceId;
			
	        // The single-argument setTextAppearance exists only from API 23, so older devices use
	        // the Context overload with the same style.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	        	setTextAppearance(activity, R.style.textInput_style);
	        } else {
	        	setTextAppearance(R.style.textInput_style);
	        }
	        
	        setTextColor(ThemeUtils.getAttrColor(context, R.attr.textWhiteColor));
		    setBackgroundResource(ThemeUtils.getAttrResId(context, R.attr.textInputBackground));
		}
		public long getServiceId() { return serviceId; }
	}

	/**
	 * The quantity-column row and the text-column row of one service are both instances of this,
	 * and both carry the same service id.
	 */
	private class ServiceRowLayout extends LinearLayout {
		private long serviceId;
		
		public ServiceRowLayout(Context context,long serviceId) {
            super(context);
			this.serviceId=serviceId;
        }
        
		public long getServiceId() { return serviceId; }
	}
	
	
	/* 
	 * Return a String with all selected services. 
	 * 	e.g. "ID_service_1:quantity_service_1:price_service_1,ID_service_2:quantity_service_2:price_service_2,..."
	 */
	private String getSelectedServicesString(){
		// Collects comma-separated entries, e.g. checked service 12 with quantity 2 at price 50
		// gives "12:2:50.0", since the double is concatenated in its default string form.
		String tag="";
		double price=0;
		// Only the quantity column is scanned, because that is where each row's ServiceCheckBox
		// lives.
		for(int i=0;i<((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildCount();i++){
			if(((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i) instanceof ServiceRowLayout){
				ServiceRowLayout rl=(ServiceRowLayout) ((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i);
				for(int j=0;j<rl.getChildCount();j++){
					if(rl.getChildAt(j) instanceof ServiceCheckBox){
						if( ((ServiceCheckBox)rl.getChildAt(j)).isChecked() ){
							if(!tag.isEmpty()) tag=tag+",";
							// Execute only if service is checked
							int qty=0;
							// Quantity and price come from the matching selectedServices entry,
							// not from the views.
							Iterator<SelectedService> it =selectedServices.iterator();
							while(it.hasNext()) {
								SelectedService s=it.next();
								if(s.getServiceId()==rl.getServiceId()) {
									price=s.getPrice();
									qty=s.getQuantity();
									break; 
								}
							}
							int chargeTypeId=getChargeType(rl.getServiceId());
							if(chargeTypeId==-1) continue;
							if(reservationDuration>0 && chargeTypeId!=-9996) {
								qty=chargeTypeId;
							}
							tag=tag+rl.getServiceId()+":"+qty+":"+price;
						}
					}
				}
			}
		}
		return tag;
	}

	/**
	 * Builds the charge text for a text row: the charge type picks one of four string resources,
	 * any other value leaves "?", and a charge-per value of -9994 appends " / " and the lowercased
	 * per-person text.
	 */
	private String getTextForChargeType(int iChargeType,int iChargePer){
		int resId; String out_text="?";
		switch(iChargeType){
			case -9999:
				resId=R.string.text_chargeOnce;
				out_text=activity.getString(resId);
				break;
			case -9998:
				resId=R.string.text_chargePerHour;
				out_text=activity.getString(resId);
				break;
			case -9997:
				resId=R.string.text_chargePerDay;
				out_text=activity.getString(resId);
				break;
			case -9996:
				resId=R.string.text_chargeNtimes;
				out_text=activity.getString(resId);
				break;
		}
		
		if(iChargePer==-9994) out_text=out_text+" / "+activity.getString(R.string.text_PerPerson).toLowerCase();
		
		return out_text;
	}
	
	/**
	 * Scans every service that ServiceDao loads for the one with this id and returns its
	 * charge-type column, or -1 when none matches; each call reloads the whole list.
	 */
	private int getChargeType(long serviceId){
		Iterator<AppointmentRecord> itr= ServiceDao.getAllServices(activity,dbHelper).iterator();
		while(itr.hasNext()) {
			AppointmentRecord c= itr.next();
			if( c.getId() != serviceId ) continue;
			 return c.getValues().getAsInteger(activity.getString(R.string.tc_srvc_charge_type));
		}
		return -1;
	}
	
	
	// Called when a service CheckBox is checked or unchecked
	private void onServiceToggled(final long dbClickedService,boolean isChecked){
		String strToSet="";

		if(isChecked){
			boolean toInsert=true;
			Iterator<SelectedService> it =selectedServices.iterator();
			// Avoids a second entry when the service is already in the list, e.g. one restored
			// from the intent.
			while(it.hasNext()) {if(it.next().getServiceId()==dbClickedService) {toInsert=false; break; }}
			if(toInsert){ 
				SelectedService toAdd=new SelectedService(dbClickedService, 0,-1);
				// If the service values or the price column can't be read, the exception is
				// swallowed and the entry keeps the price the constructor gave it.
				try {
					 ContentValues record= ServiceDao.getServiceValues(dbClickedService,activity,dbHelper);
					 toAdd.setPrice(record.getAsDouble(getString(R.string.tc_srvc_price)));
				} catch (Exception e) { } 
				selectedServices.add(toAdd);
			}
			
			// Set quantity in text rows
			int iqty=0;
			int iChargeType=getChargeType(dbClickedService);
			
			switch(iChargeType){
				case -9999:
					strToSet="1";
					break;
				case -9998:
					// Milliseconds to hours, e.g. 5,400,000 ms gives 1.5 and shows "1.5", while
					// 7,200,000 ms gives 2.0, which has no fraction and shows "2".
					double hours=(double)reservationDuration/(60.0*60.0*1000.0);
					strToSet=String.format( (hours%1)>0 ? "%.1f" : "%.0f",hours);
                                        break;
				case -9997:	
					// Whole days only: the cast truncates, so 129,600,000 ms (1.5 days) gives 1
					// and anything under a day gives 0.
					iqty=(int) ((double)reservationDuration/(60.0*60.0*24.0*1000.0));
					strToSet=String.format( "%.0f",(double)iqty);
					break;
				case -9996:	
					// For user-entered quantities the entry's stored quantity is shown again
					// instead of being computed.
					it =selectedServices.iterator();
					while(it.hasNext()) {
						SelectedService s=it.next();
						if(s.getServiceId()==dbClickedService) {
							iqty=s.getQuantity(); 
							strToSet=iqty+"";
							break; 
						}
					}	
					break;
			}
		} else {
			// Removes only the first entry with this id, which the duplicate check above keeps
			// unique.
			Iterator<SelectedService> it =selectedServices.iterator();
			while(it.hasNext()) {if(it.next().getServiceId()==dbClickedService) {it.remove(); break; }}
		}
		
		// Update quantity fields
		for(int i=0;i<((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildCount();i++){
			if(((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i) instanceof ServiceRowLayout){
				ServiceRowLayout rl=(ServiceRowLayout) ((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i);
				if(rl.getServiceId()==dbClickedService){
					for(int j=0;j<rl.getChildCount();j++){
						if(rl.getChildAt(j) instanceof QuantityTextView){
							((QuantityTextView)rl.getChildAt(j)).setText(strToSet);
						} else if(rl.getChildAt(j) instanceof QuantityEditText){
							((QuantityEditText)rl.getChildAt(j)).setText(strToSet);
						}
					}
				}
			}
		}
		
		updateTotal();
	} // onServiceToggled()


	// End Service Selection. Return result to parent activity
	private void confirmSelection(){
		
		// Uses the same "svi" extra key that onCreate reads an earlier selection from.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("svi", getSelectedServicesString());
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Discards and recreates every row from the current service table, so services added or
	 * changed in ServiceEditAct_dds appear. Checked state, quantities and prices are restored from
	 * selectedServices, not from the old views.
	 */
	private void rebuildServiceRows(){

		// Define margin dimensions
		LinearLayout.LayoutParams row_lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		row_lp.setMargins(0, 0, 0, 0);
		row_lp.gravity=Gravity.CENTER_VERTICAL;
		
		LinearLayout.LayoutParams item_lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		item_lp.setMargins(0,0,this.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
		item_lp.gravity=Gravity.CENTER_VERTICAL;

		// One pixel wide; the hidden checkbox copy and edit text placed with it take up row height
		// while showing almost nothing.
		LinearLayout.LayoutParams line_lp=new LinearLayout.LayoutParams(1,LinearLayout.LayoutParams.WRAP_CONTENT);
		line_lp.setMargins(0,0,0, 0);
		line_lp.gravity=Gravity.CENTER_VERTICAL;
		////////////////////////////////////////////////
		
		
		((LinearLayout)findViewById(R.id.qty_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();

		// Looks up the platform's own checkbox drawable by name so the real checkbox and its copy
		// look alike; getIdentifier returns 0 when the name isn't found.
		int checkDrawableId = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");

		Iterator<AppointmentRecord> itr= ServiceDao.getAllServices(activity,dbHelper).iterator();
		while(itr.hasNext()) {
			final AppointmentRecord c= itr.next();
			final int iChargeType= c.getValues().getAsInteger(activity.getString(R.string.tc_srvc_charge_type));
			final int iChargeOn= c.getValues().getAsInteger(activity.getString(R.string.tc_srvc_charge_per));

			final ServiceCheckBox cb= new ServiceCheckBox(activity, c.getId() );
			cb.setButtonDrawable(checkDrawableId);
			cb.setPadding(0, 0, 0, 0);
			// The box starts checked only if selectedServices holds this service.
			boolean isChecked=false;
			Iterator<SelectedService> it =selectedServices.iterator();
			while(it.hasNext()) {if(it.next().getServiceId()==c.getId()) {isChecked=true; break; }}
			cb.setChecked(isChecked);
			// A disabled service is shown unchecked and can't be toggled. This runs before the
			// listener is attached, so any existing entry stays in selectedServices, but unchecked
			// rows count toward neither the total nor the result string.
			if(   c.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)).intValue() == 0 ) {
				cb.setChecked(false);
				cb.setEnabled(false);
			}

			// Add listener to every CheckBox
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					onServiceToggled( cb.getServiceId(), isChecked);
				}
			});

			// Copy check boxes for text rows
			CheckBox cb2= new CheckBox(activity);
			cb2.setButtonDrawable(checkDrawableId);
			cb2.setMaxWidth(1);
			cb2.setPadding(0, 0, 0, 0);
			
			// Initialize quantity field
			double qty=0;
			String strQtyToSet="";
			int iqty=0;

			// With no positive duration every quantity stays 0, so a checked row shows "0".
			if(reservationDuration>0){
				switch(iChargeType){
					case -9999:
						qty=1;
						break;
					case -9998:
						qty=(double)reservationDuration/(60.0*60.0*1000.0);
						break;
					case -9997:	
						iqty=(int) ((double)reservationDuration/(60.0*60.0*24.0*1000.0));
						qty=iqty;
						break;
					case -9996:
						Iterator<SelectedService> it2 =selectedServices.iterator();
						while(it2.hasNext()) {
							SelectedService s=it2.next();
							if(s.getServiceId()==c.getId()) {
								iqty=s.getQuantity(); 
								qty=iqty;
								break;
							}
						}	
						break;
				}
			} // if
			// Shows one decimal only when the value has a fraction, e.g. 2.5 hours shows "2.5" and
			// 3.0 shows "3".
			strQtyToSet= String.format( (qty%1)>0 ? "%.1f" : "%.0f", qty);

			QuantityTextView qtv=new QuantityTextView(activity,c.getId());
			ThemeUtils.applyTextAppearance(activity,qtv, R.style.textInput_style);
			qtv.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
			qtv.setBackgroundResource(R.drawable.daily_periods_row_selector);
			qtv.setSingleLine();
			qtv.setEms(3);
			qtv.setGravity(Gravity.CENTER);
			qtv.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
					activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV),
					activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
					activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV)
			);

			// Unchecked rows show an empty quantity; onServiceToggled fills it in when the box is
			// checked.
			if( cb.isChecked() ) { 
				qtv.setText( strQtyToSet+"");
			} else { 
				qtv.setText( "" );
			}
						
			final QuantityEditText qet=new QuantityEditText(activity,c.getId());
			qet.setSingleLine();
			qet.setEms(3);
			qet.setInputType(InputType.TYPE_CLASS_NUMBER);
			qet.setGravity(Gravity.CENTER);
			// The text is set before the watcher is attached, so filling the field here leaves
			// selectedServices unchanged.
			if( cb.isChecked() ) {
				qet.setText( strQtyToSet+"");
			} else {
				qet.setText( "" );
			}
			
			// Update quantity for selected service
			qet.addTextChangedListener(new TextWatcher(){
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) { }
				@Override
				public void afterTextChanged(Editable s) {
					if(s.toString()!=null && !s.toString().isEmpty()){
						int qty=0;
						try { qty= Integer.parseInt(s.toString()); } catch (Exception e) { }
						for(int i=0;i<selectedServices.size();i++){
							if(selectedServices.get(i).getServiceId()==qet.getServiceId()) {
								selectedServices.get(i).setQuantity(qty);
								break;
							}
						}
						updateTotal();
					}
				}
			});
			
			
			EditText spacerEdit= new EditText(activity);
			ThemeUtils.applyTextAppearance(activity,spacerEdit, R.style.textInput_style);
			spacerEdit.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
			spacerEdit.setSingleLine();
			spacerEdit.setBackgroundResource(R.drawable.edit_text_selector);
			spacerEdit.setText("");
			spacerEdit.setVisibility(View.INVISIBLE);
			
			TextView nameView= new TextView(activity);
			ThemeUtils.applyTextAppearance(activity,nameView, R.style.textInput_style);
			nameView.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
			if(   c.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)).intValue() == 0 ) {
				nameView.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
			}
			nameView.setSingleLine();
			nameView.setText( c.getValues().getAsString(activity.getString(R.string.tc_srvc_name))+"  " );

			// A price already in selectedServices, possibly edited earlier, takes precedence; the
			// database price is used only while the marker -1 remains.
			double thePrice=-1;
			it =selectedServices.iterator();
			while(it.hasNext()) {
				SelectedService s=it.next();
				if(s.getServiceId()==c.getId()) {
					thePrice=s.getPrice();
					break; 
				}
			}
			if(thePrice==-1) thePrice= c.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price));
			
			final EditText priceEdit= new EditText(activity);
			final ContentValues serviceValues=c.getValues();
			// Two decimals only when the price has a fraction, e.g. 12.5 shows "12.50" and 12
			// shows "12".
			String priceFormatStr= thePrice%1!=0 ? "%.2f" : "%.0f";
			
			priceEdit.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.textInputBackground));
			ThemeUtils.applyTextAppearance(activity,priceEdit, R.style.textInput_style);
			priceEdit.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textColor_r3));
			priceEdit.setSingleLine();
			priceEdit.setText( "  " + String.format(priceFormatStr, thePrice) );
			try {
				// Shows the price in the blue color when it differs from the stored database
				// price; a missing column is ignored.
				int clrId= thePrice!=serviceValues.getAsDouble(getString(R.string.tc_srvc_price)).doubleValue() ? R.attr.textBlueColor : R.attr.textColor_r3;
				priceEdit.setTextColor(ThemeUtils.getAttrColor(activity, clrId));
			} catch (Exception e) { }
			priceEdit.setMinEms(3);
			priceEdit.setGravity(Gravity.CENTER);
			priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			priceEdit.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
					try {
						double d=Double.parseDouble(s.toString().replace(",","."));
						int clrId= d!=serviceValues.getAsDouble(getString(R.string.tc_srvc_price)).doubleValue() ? R.attr.textBlueColor : R.attr.textColor_r3;
						priceEdit.setTextColor(ThemeUtils.getAttrColor(activity, clrId));
					} catch (Exception e) { }
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						double d=Double.parseDouble(s.toString().replace(",","."));
						for(int cc=0;cc<selectedServices.size();cc++){
							if(selectedServices.get(cc).getServiceId()==qet.getServiceId()) {
								selectedServices.get(cc).setPrice(d);
								break;
							}
						}
						updateTotal();
					} catch (Exception e) { }
				}
			});
			priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// On losing focus, dots are shown as commas; this fires the watchers again,
					// which parse the text by turning the comma back into a dot.
					if(!hasFocus){
						priceEdit.setText(priceEdit.getText().toString().replace(".", ","));
					}
				}
			});  
			
			TextView unitView= new TextView(activity);
			ThemeUtils.applyTextAppearance(activity,unitView, R.style.textInput_style);
			unitView.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textColor_r3));
			unitView.setSingleLine();
			unitView.setText(paymentUnit);

			TextView chargeTypeView= new TextView(activity);
			ThemeUtils.applyTextAppearance(activity,chargeTypeView, R.style.textInput_style);
			chargeTypeView.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textColor_r2));
			chargeTypeView.setSingleLine();
			// The two leading spaces separate the charge text from the unit text.
			chargeTypeView.setText("  "+getTextForChargeType(iChargeType,iChargeOn));
			
			// rl goes into the quantity column and rl2 into the text column; both carry the same
			// id, so loops over qty_rows_ll can match rows to selectedServices.
			LinearLayout rl=new ServiceRowLayout(activity,c.getId());
			rl.setOrientation(LinearLayout.HORIZONTAL);
			rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			rl.setPadding(0, 0, 0, 0);

			LinearLayout rl2=new ServiceRowLayout(activity,c.getId()); 
			rl2.setOrientation(LinearLayout.HORIZONTAL);
			rl2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			rl2.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
			rl2.setBackgroundResource(R.drawable.td_row_selector);
			
			rl.addView(cb,item_lp);	
			// Only charge type -9996 gets an editable quantity; the other types show a computed,
			// read-only value.
			if(iChargeType == -9996){
				rl.addView(qet,item_lp);	
			} else {
				rl.addView(qtv,item_lp);
			}
			rl2.addView(nameView,item_lp);
			rl2.addView(priceEdit,item_lp);
			rl2.addView(unitView,item_lp);
			rl2.addView(chargeTypeView,item_lp);
			rl2.addView(cb2,line_lp);
			rl2.addView(spacerEdit,line_lp);
			
			((LinearLayout)findViewById(R.id.qty_rows_ll)).addView(rl, row_lp);
			((LinearLayout)findViewById(R.id.text_rows_ll)).addView(rl2, row_lp);
			
			// Tapping a text row opens the editor for that service; onActivityResult handles the
			// result without looking at the request code.
			rl2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity, ServiceEditAct_dds.class);
					intent.putExtra("id" ,c.getId() );
					startActivityForResult(intent, 20392);
				}
			});
						
		} // while
		
		// Recomputed once after all rows exist, since no listener fired while the rows were built.
		updateTotal();
		
	} // rebuildServiceRows()


	/**
	 * Adds up the price of each checked row and shows it with the payment unit. Charge type, the
	 * per-person flag and the child discount are read from the database for each row, while price
	 * and entered quantity come from selectedServices.
	 */
	private void updateTotal(){
		double qty=0.0;
		double sum=0.0;
		boolean perPerson=false;
		double service_price=0;
		double childDiscount=0;
		double childPrice=0;
		double priceTotal=0;
		
		// Summarize services
		for(int i=0;i<((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildCount();i++){
			if(((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i) instanceof ServiceRowLayout){
				ServiceRowLayout rl=(ServiceRowLayout) ((LinearLayout)findViewById(R.id.qty_rows_ll)).getChildAt(i);
				for(int j=0;j<rl.getChildCount();j++){
					if(rl.getChildAt(j) instanceof ServiceCheckBox){
					
						if( ! ((ServiceCheckBox)rl.getChildAt(j)).isChecked() ) continue;

						ContentValues vals = ServiceDao.getServiceValues( ((ServiceCheckBox)rl.getChildAt(j)).getServiceId() , activity,dbHelper);
						// Rows whose service can't be read from the database are skipped.
						if( vals==null || vals.size()==0 ) continue;
						
						int chargeType= vals.getAsInteger(getString(R.string.tc_srvc_charge_type)) ; 
						perPerson=  -9994 == vals.getAsInteger(activity.getString(R.string.tc_srvc_charge_per)) ; 
						
						int enteredQty=0;
						service_price=0;
						Iterator<SelectedService> it =selectedServices.iterator();
						while(it.hasNext()) {
							SelectedService s=it.next();
							if(s.getServiceId()==rl.getServiceId()) {
								enteredQty=s.getQuantity();
								service_price=s.getPrice();
								break; 
							}
						}

						// The child discount is a percentage, e.g. a price of 50 with a discount
						// of 20 gives a child price of 50 * 0.8 = 40.
						childDiscount= vals.getAsInteger(getString(R.string.tc_srvc_child_discount));
						childPrice= service_price * ((100.0-childDiscount)/100.0);
						
						switch(chargeType){
                                                        case -9999: // Once
                                                                qty = 1.0;
                                                                break;
							case -9998: // Hourly
								qty=((double)reservationDuration)/(60.0*60.0*1000.0);
								break;
							case -9997: // Daily
								qty=(int) ((double)reservationDuration/(60.0*60.0*24.0*1000.0));
								break;
							case -9996: // Quantity entered by the user
								qty=enteredQty;
								break;
						}

						// Per-person services are multiplied by head count, e.g. price 50, child
						// price 40, 2 hours, 2 adults and 1 child give 50*2*2 + 40*2*1 = 280;
						// other services use price times quantity.
						if( perPerson ) {
							priceTotal=0;
							if(adultCount>0) priceTotal += service_price * qty * adultCount;
							if(childCount>0) priceTotal += childPrice * qty * childCount;
							sum=sum+priceTotal;
						} else {
							priceTotal=service_price*qty;
							sum=sum+priceTotal;
						}
					}
				}
			}
		}// for

		((TextView)findViewById(R.id.sum_time_tv)).setText(activity.getString(R.string.text_PriceC));
		// Two decimals only when the sum has a fraction, so 280 shows as "280" followed by
		// paymentUnit.
		String priceFormatStr= sum%1!=0 ? "%.2f" : "%.0f";
		((TextView)findViewById(R.id.sum_price_tv)).setText(String.format(priceFormatStr, sum)+paymentUnit);
	} /* updateTotal() */	 


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK:
			break;
		case RESULT_CANCELED:
			return;
		default:
			return;
		}

		rebuildServiceRows();
		
	} // onActivityResult

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.service_select_ds_act);

		dbHelper = new DatabaseHelper(getApplicationContext());

		appConfig = new DbSetup(getApplicationContext());

		// Duration in milliseconds, 0 when absent; the header shows it through DateTimeFormats and
		// adds the adult and child counts only when they are positive.
		reservationDuration=getIntent().getLongExtra("dr", 0);
		String sDay=activity.getString(R.string.text_ServicesC).replace(":", "") + " / ";
		
		
		sDay= sDay + DateTimeFormats.formatDuration(activity,reservationDuration);

		adultCount=getIntent().getIntExtra("adc", 0);
		childCount=getIntent().getIntExtra("chc", 0);
		if(adultCount>0) sDay=sDay+" / "+adultCount+" "+getString(R.string.text_AdultsC).replace(":", "").toLowerCase() ;
		if(childCount>0) sDay=sDay+" / "+childCount+" "+getString(R.string.text_ChildrenC).replace(":", "").toLowerCase() ;
		((TextView)findViewById(R.id.hdr_label)).setText(sDay);
		((TextView)findViewById(R.id.hdr_label)).setSingleLine();

		// Parse selected services
		if(getIntent().hasExtra("svi")  && !getIntent().getStringExtra("svi").isEmpty()){
			// Entries whose price is -1 get the current database price, and a failed lookup leaves
			// -1. Without the extra, a new empty list replaces whatever an earlier instance left
			// in the static field.
			selectedServices= ReservationRepository.parseServices(getIntent().getStringExtra("svi"));
			for(int i=0;i<selectedServices.size();i++){
				if(selectedServices.get(i).getPrice()!=-1) continue;
				try { double dd= ServiceDao.getServiceValues(selectedServices.get(i).getServiceId(),activity,dbHelper).getAsDouble(getString(R.string.tc_srvc_price)) ; selectedServices.get(i).setPrice(dd); } catch (Exception e) { }
			}
		} else {
			selectedServices=new ArrayList<SelectedService>();
		}

		// Takes the first token of the configured units, split on commas or spaces, e.g. "USD,
		// EUR" gives " USD".
		paymentUnit=" "+appConfig.getConfigValue(activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
		
		final ImageButton addBtn=(ImageButton) findViewById(R.id.add_btn);
		addBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ServiceEditAct_dds.class);
				intent.putExtra("id" , new Long(-1) ); // -1==New Service
				// Same request code as the row editor, so onActivityResult treats adding and
				// editing alike.
				startActivityForResult(intent, 20392);
			}
		});
		
		
		final ImageButton okBtn=(ImageButton) findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				confirmSelection();
			}
		});
		

		footerMenuAnimator=new FooterMenuAnimator();
		footerMenuAnimator.setupFooterMenu(activity);

	} //  onCreate()
	

	
	/**
	 * The rows are rebuilt each time the activity starts, from the static selection and the
	 * current table.
	 */
	@Override protected void onStart() { super.onStart(); 
		rebuildServiceRows();
	}
	
	@Override protected void onResume() { super.onResume(); }

	@Override protected void onPause() { super.onPause(); }
	
	@Override protected void onDestroy() {
		// The helper is created in onCreate, so it is closed here when the activity is destroyed.
		if(dbHelper!=null) dbHelper.close(); 
		super.onDestroy();
	}
 	
}
