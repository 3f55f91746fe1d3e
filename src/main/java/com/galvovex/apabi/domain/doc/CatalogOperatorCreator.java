/*
 * Builds the per-format pieces of the catalog screen from one argument bundle. A private type
 * check classifies the book as PDF, EPUB or CEBX from the bundle's OutlineGetter object, or from
 * an OutLine native address when that object is absent, and each factory switches on the result.
 * create wraps the outline in the matching CatalogOperator. createListviewItemAssiant supplies the
 * list-row layouts and view lookups. createPositionRepresentation supplies the localized prefix
 * and suffix shown around a position number. A bundle that matches no type makes all three
 * factories return null.
 */
package com.galvovex.apabi.domain.doc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galvovex.apabi.domain.doc.cebx.CEBXCatalogOperator;
import com.galvovex.apabi.domain.doc.epub.EPUBCatalogOperator;
import com.galvovex.apabi.domain.doc.pdf.PDFCatalogOperator;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.catalog.ListviewItemAssiant;
import com.galvovex.apabi.reader.view.catalog.PositionRepresentationer;
import com.galvovex.cebxkit.CEBXDocWrapper;
import com.galvovex.cebxkit.CEBXOutlineWrapper;
import com.galvovex.epubkit.EPUBDocWrapper;
import com.galvovex.epubkit.EPUBOutlineWrapper;
import com.galvovex.pdfkit.PDFDocWrapper;
import com.galvovex.pdfkit.PDFOutlineWrapper;

import java.io.Serializable;

public class CatalogOperatorCreator {

	/**
	 * Internal type codes produced only by getType; they are distinct from FileTypeRecognizer's
	 * constants.
	 */
	private static final int INVALID = -1;
	private static final int PDF = 1;
	private static final int EPUB = 2;
	private static final int CEBX = 3;

	public static CatalogOperator create(Bundle args) {
		if (args == null)
			return null;

		CatalogOperator ret = null;
		int fileType = getType(args);

		// The same OutlineGetter object is read again because getType returns only the type code.
		Serializable doc = args
				.getSerializable("OutlineGetter");

		switch (fileType) {
		case EPUB: {
			// getType chose EPUB from an instanceof check on this same object, so the cast
			// matches; unlike the CEBX branch, the outline goes to the operator without a null
			// check.
			EPUBDocWrapper epubDoc = (EPUBDocWrapper) doc;
			EPUBOutlineWrapper epubdocoutline = epubDoc.GetOutline();
			ret = new EPUBCatalogOperator(epubdocoutline);
		}
			break;
		case CEBX: {
			CEBXDocWrapper cebxDoc = (CEBXDocWrapper) doc;
			CEBXOutlineWrapper outline = cebxDoc.GetOutline();
			if (outline != null)
				ret = new CEBXCatalogOperator(outline);
		}
			break;
		// PDF outlines always come from the native address under OutLine, even when getType
		// recognized a PDFDocWrapper; with the -1 default the result stays null.
		case PDF: {
			long outlineAddr = args.getLong("OutLine", -1);
			if (outlineAddr != -1) {
				PDFOutlineWrapper pdfOutline = new PDFOutlineWrapper(
						outlineAddr);
				ret = new PDFCatalogOperator(pdfOutline);
			}
		}
			break;
		default:
			break;
		}

		return ret;
	}

	private static int getType(Bundle args) {
		int type = INVALID;

		Serializable doc = args
				.getSerializable("OutlineGetter");
		// With no document object, the bundle counts as PDF only if it carries an OutLine address
		// other than -1.
		if (doc == null) {
			long outlineAddr = args.getLong("OutLine", -1);
			if (outlineAddr != -1) {
				type = PDF;
			}
		} else {
			// An object of none of these three classes leaves the type INVALID.
			if (doc instanceof CEBXDocWrapper) {
				type = CEBX;
			} else if (doc instanceof PDFDocWrapper) {
				type = PDF;
			} else if (doc instanceof EPUBDocWrapper) {
				type = EPUB;
			}
		}

		return type;
	}

	public static ListviewItemAssiant createListviewItemAssiant(Bundle args) {
		if (args == null)
			return null;

		ListviewItemAssiant ret = null;
		int fileType = getType(args);
		switch (fileType) {
		case EPUB:
			// EPUB rows show only a title: there is no description view, and both text setters do
			// nothing.
			ret = new ListviewItemAssiant() {

				@Override
				public View getTitleView() {
					View result = null;
					if (mIsExpand)
						result = mMainView
								.findViewById(R.id.catalog_title1);
					else
						result = mMainView
								.findViewById(R.id.catalog_title2);
					return result;
				}

				@Override
				public View getListItemView(boolean isExpand,
						LayoutInflater inflater) {

					// Call this before the other getters, since they look up views in the
					// mMainView it inflates and branch on the mIsExpand it records.
					mIsExpand = isExpand;
					if (isExpand) {
						mMainView = inflater.inflate(
								R.layout.custom_catalog_listitem_only_title_btn,
								null);
					} else {
						mMainView = inflater
								.inflate(
										R.layout.custom_catalog_listitem_only_title_no_btn,
										null);
					}

					return mMainView;
				}

				@Override
				public View getExpandView() {
					View result = null;
					// Only the expandable layout has an expand button, so rows that cannot expand
					// return null.
					if (mIsExpand)
						result = mMainView
								.findViewById(R.id.catalog_btn_expand);

					return result;
				}

				@Override
				public View getDescriptionView() {

					return null;
				}

				@Override
				public void setTextColor(TextView tv, int textHighlightColor) {

				}

				@Override
				public void setText(TextView descriptionView, String text) {

				}

			};
			break;
		case PDF:
		case CEBX:
			// PDF and CEBX share one row style that also shows a page number in the description
			// view.
			ret = new ListviewItemAssiant() {

				@Override
				public View getTitleView() {
					View result = null;
					if (mIsExpand)
						result = mMainView
								.findViewById(R.id.catalog_title1);
					else
						result = mMainView
								.findViewById(R.id.catalog_title2);
					return result;
				}

				@Override
				public View getDescriptionView() {
					View result = null;
					if (mIsExpand)
						result = mMainView
								.findViewById(R.id.catalog_pagenum1);
					else
						result = mMainView
								.findViewById(R.id.catalog_pagenum2);
					return result;
				}

				@Override
				public View getListItemView(boolean isExpand,
						LayoutInflater inflater) {

					mIsExpand = isExpand;
					if (isExpand) {
						mMainView = inflater.inflate(
								R.layout.custom_catalog_listitem_btn, null);
					} else {
						mMainView = inflater.inflate(
								R.layout.custom_catalog_listitem_no_btn, null);
					}

					return mMainView;
				}

				@Override
				public View getExpandView() {
					View result = null;
					if (mIsExpand)
						result = mMainView
								.findViewById(R.id.catalog_btn_expand);

					return result;
				}

				@Override
				public void setTextColor(TextView descriptionView,
						int textHighlightColor) {

					// descriptionView is not null-checked; pass the view returned by
					// getDescriptionView.
					descriptionView.setTextColor(textHighlightColor);
				}

				@Override
				public void setText(TextView descriptionView, String text) {
					descriptionView.setText(text);
				}

			};
			break;
		default:
			break;
		}

		return ret;
	}

	public static PositionRepresentationer createPositionRepresentation(
			Bundle args) {
		if (args == null)
			return null;

		PositionRepresentationer ret = null;
		int fileType = getType(args);
		switch (fileType) {
		case EPUB:
			// EPUB positions use the chapter-number strings; PDF and CEBX use the page-number
			// ones.
			ret = new PositionRepresentationer() {

				@Override
				public StringContent getRepresentation(Context context) {
					String front = context
							.getString(R.string.front_chapter_number_text);
					String back = context.getString(R.string.symbol_chapter);
					return new StringContent(front, back);
				}
			};
			break;
		case PDF:
			ret = new PositionRepresentationer() {

				@Override
				public StringContent getRepresentation(Context context) {
					String front = context
							.getString(R.string.front_page_number_text);
					String back = context.getString(R.string.symbol_page);
					return new StringContent(front, back);
				}
			};
			break;
		case CEBX:
			ret = new PositionRepresentationer() {

				@Override
				public StringContent getRepresentation(Context context) {
					String front = context
							.getString(R.string.front_page_number_text);
					String back = context.getString(R.string.symbol_page);
					return new StringContent(front, back);
				}
			};
			break;
		default:
			break;
		}

		return ret;
	}
}
