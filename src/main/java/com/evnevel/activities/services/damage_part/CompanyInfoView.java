/*
 * Shows the service's client company, file number, intervention date and van data, plus the legal
 * data of a company object. init fills the service fields when the view is constructed. The
 * company fields keep whatever the layout gives them until company is assigned and
 * printCompanyData is called. The activity makes these two calls after it loads the company in the
 * background.
 */
package com.evnevel.activities.services.damage_part;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.business.CCompany;
import com.evnevel.business.CService;

import evnevel.com.R;

public class CompanyInfoView extends LinearLayout
{
	public TextView companyClientTextView;
	public TextView expedientTextView;
	public TextView fechaIntervencionTextView;

	public TextView companyTextView;
	public TextView direccionTextView;
	public TextView telephoneTextView;
	public TextView faxTextView;
	public TextView emailTextView;
	public TextView numGruaTextView;
	public TextView matriculaTextView;

	/**
	 * Must be assigned from outside before printCompanyData runs; the activity sets it once the
	 * company data has loaded.
	 */
	public CCompany company;
	
	public CompanyInfoView(Context context) {super(context); init();}

	public CompanyInfoView(Context context, AttributeSet attrs) {super(context, attrs); init();}

	public CompanyInfoView(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle); init();}
	
	/**
	 * Protected so a subclass can replace it. Because the constructors call it, an override runs
	 * in place of this inflation and these lookups.
	 */
	protected void init()
	{
		inflate(getContext(), R.layout.view_damagepart_company_info, this);
		
		companyClientTextView = (TextView)findViewById(R.id.companyClientTextView);
		expedientTextView = (TextView)findViewById(R.id.expedientTextView);
		fechaIntervencionTextView = (TextView)findViewById(R.id.fechaIntervencionTextView);
		companyTextView = (TextView)findViewById(R.id.companyTextView);
		direccionTextView = (TextView)findViewById(R.id.direccionTextView);
		telephoneTextView = (TextView)findViewById(R.id.telephoneTextView);
		faxTextView = (TextView)findViewById(R.id.faxTextView);
		emailTextView = (TextView)findViewById(R.id.emailTextView);
		numGruaTextView = (TextView)findViewById(R.id.numGruaTextView);
		matriculaTextView = (TextView)findViewById(R.id.matriculaTextView);
		
		CService s = Global.business().currentService;
		companyClientTextView.setText(s.company);
		expedientTextView.setText(s.number);
		fechaIntervencionTextView.setText(s.deferredDateTime);
		numGruaTextView.setText(s.vanCode);
		matriculaTextView.setText(s.vanPlate);
	}

	/**
	 * company must be non-null here or a NullPointerException follows.
	 */
	public void printCompanyData()
	{
		companyTextView.setText(company.legalName);
		direccionTextView.setText(company.address);
		telephoneTextView.setText(company.tlf);
		faxTextView.setText(company.fax);
		emailTextView.setText(company.email);
	}
}
