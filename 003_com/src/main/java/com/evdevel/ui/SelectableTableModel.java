package com.evdevel.ui;

import javax.swing.table.AbstractTableModel;

/**
 * This class is used by classes that require to show only selected columns of a table model.
 */
public abstract class SelectableTableModel extends AbstractTableModel
{
	/**
	 * mColumns holds private copies, so later changes to the caller's parameters do not affect
	 * this model. mSelectedColumns holds, in their original order, the copies whose isSelected is
	 * true.
	 */
	private ClassParameter[] mColumns = null;										// the translations
	private ClassParameter[] mSelectedColumns = null;						// the selected columns
	

	
	/**
	 * The constructor.
	 */
	public SelectableTableModel( ClassParameter[] columns )
	{
		BuildColumns( columns );
		
		
	}
	
	
	
	/**
	 * Builds the columns and the list of selected columns.
	 */
	public void BuildColumns( ClassParameter[] columns )
	{
		mColumns = CloneColumns( columns );
		
		int count = 0;
		for ( int loop = 0; loop < mColumns.length; loop++)
		{
			if ( mColumns[loop].isSelected() )
			{
				count++;
			}
		}
		
		int position = 0;
		mSelectedColumns = new ClassParameter[count];
		for ( int loop = 0; loop < mColumns.length; loop++)
		{
			if ( mColumns[loop].isSelected() )
			{
				mSelectedColumns[position++] = mColumns[loop];
			}
		}

	}
	
	
	
	/**
	 * Returns the single property for a record.
	 */
	public abstract Object GetValueAt(int record, int recordProperty);
	
	
	
	/**
	 * Returns the number of columns.
	 */
	public final int getColumnCount()
	{
		return mSelectedColumns.length;
	}

	
	
	/**
	 * Returns the entry at a location.
	 */
	public final Object getValueAt(int indexRow, int indexColumn)
	{
		// Table columns are matched by getColumnIndex, not by array position. A column index with
		// no selected match gives null. getIndex chooses which record property is read.
		ClassParameter translation = GetTranslationForIndex( indexColumn );
		if ( translation == null ) return null;
		
		return GetValueAt( indexRow, translation.getIndex());
	}
	
	
	
	/**
	 * Returns the name of a column.
	 */
	@Override
	public final String getColumnName(int index)
	{
		ClassParameter translation = GetTranslationForIndex( index );
		if ( translation != null ) return translation.getName();
		
		return null;
	}
	

	
	/**
	 * Returns the class for a column.
	 */
	@Override
	public final Class getColumnClass(int index)
	{
		ClassParameter translation = GetTranslationForIndex( index );
		if ( translation != null ) return translation.getParamClass();
		
		return null;
	}
	

	
	/**
	 * Returns the translation for an index.
	 */
	private ClassParameter GetTranslationForIndex(int index)
	{
		// Returns the first selected parameter with the given column index. Unselected entries
		// with the same index are skipped.
		for (int loop = 0; loop < mColumns.length; loop++)
		{
			if ( mColumns[loop].getChildIndex() == index )
			{
				if ( mColumns[loop].isSelected() )
				{
					return mColumns[loop];
				}
			}
		}
		
		return null;
	}
	

	
	/**
	 * Clones the array of column translations.
	 */
	private ClassParameter[] CloneColumns(ClassParameter[] columns)
	{
		ClassParameter[] alias = new ClassParameter[columns.length];
		for ( int loop = 0; loop < columns.length; loop++)
		{
			ClassParameter param = columns[loop];
			
			alias[loop] = new ClassParameter( param.getName(), param.getParamClass(), param.getIndex(),
							param.getChildIndex(), param.isSelected(), param.isExpandable() );
		}
		
		return alias;
	}
	
	
}
