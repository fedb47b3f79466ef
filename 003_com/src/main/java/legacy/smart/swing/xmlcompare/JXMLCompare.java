/*
 * Shows two loaded configurations side by side in a modal dialog, one table row per parameter, and
 * lets the user filter rows by comparison outcome, step between rows that are not equal, and save
 * the visible rows to a tab-separated file. The constructor gets two parallel, position-aligned
 * lists from ParameterCompareList. refreshViewList then filters them into pv1/pv2 and rebuilds the
 * table model from them. The next/previous search reads the table rows in view order and the save
 * action reads pv1/pv2, so they always work on the rows currently shown. Each toggle button calls refreshViewList again, which
 * recomputes the counts and the shown rows.
 */
package legacy.smart.swing.xmlcompare;

import com.belnozo.utilities.Log;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.DefaultTableModel;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.swing.component.sorttable.TableSorter;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;

public class JXMLCompare extends javax.swing.JDialog {
	
	private static final String CLASS_NAME = JXMLCompare.class.getSimpleName();

	/**
	 * Full aligned lists from ParameterCompareList: index i in pcList1 and index i in pcList2
	 * describe the same parameter, and both lists have the same length.
	 */
	Vector pcList1 = new Vector();
	Vector pcList2 = new Vector();
	ParameterCompareList pcList;
	
	/**
	 * Column headers for the two value columns, built as file name plus model plus software
	 * release.
	 */
	String title1;
	String title2;
	
	DefaultTableModel tableModel;
	Vector columnIdentifiers;
	
	/**
	 * Filter state, read back from the toggle buttons on every refresh; the initial values only
	 * set the buttons' starting selection.
	 */
	boolean viewDiff = true, 
			viewUnique = true,
			viewEqual = false;
	
	/**
	 * Base toggle captions, captured once so each refresh can append a fresh " (n)" count instead
	 * of stacking counts onto the previous caption.
	 */
	private String jtbDiffS;
	private String jtbEqualS;
	private String jtbUniqueS;
	
    /** Creates new form JXMLCompare */
    public JXMLCompare(
            java.awt.Frame parent, 
            boolean modal,
            Configuration _conf1,
            Configuration _conf2
            ) {
        super(parent, modal);
        initComponents();
        
        setTitle(" " + LRes.getString("COMPARE_CONF.LABEL") );
        jButtonPrint.setText("");
        jbNextDiff.setText("");
        jbNextDiff.setIcon(JUtil.getIcon(LRes.getString("COMPARE_CONF_NETX_DIFF.IMAGE")));
        jbNextDiff.setToolTipText(LRes.getString("COMPARE_CONF_NETX_DIFF.LABEL") );
        jbPrevDiff.setText("");
        jbPrevDiff.setIcon(JUtil.getIcon(LRes.getString("COMPARE_CONF_PREV_DIFF.IMAGE")));
        jbPrevDiff.setToolTipText(LRes.getString("COMPARE_CONF_PREV_DIFF.LABEL"));
        
        jtbDiff.setToolTipText(LRes.getString("COMPARE_CONF_DIFF"));
        jtbUnique.setToolTipText(LRes.getString("COMPARE_CONF_UNIQUE"));
        jtbEqual.setToolTipText(LRes.getString("COMPARE_CONF_EQUAL"));
        
        jtbDiff.setForeground(JCompareTableCellRenderer.diffColor);
        jtbUnique.setForeground(JCompareTableCellRenderer.uniqueColor);
        
        jtbDiff.setSelected(viewDiff);
        jtbUnique.setSelected(viewUnique);
        jtbEqual.setSelected(viewEqual);
        
        // These reads must come before the first refreshViewList call, because refreshViewList
        // overwrites the captions with count suffixes.
        jtbDiffS = jtbDiff.getText();
        jtbEqualS = jtbEqual.getText();
        jtbUniqueS = jtbUnique.getText();
        
        
       	// creazione tabella paragelo valore 
    	// leggo title1, title2 dai nomi dei file
      	// non uso la variabile xml perche' 
      	// il parser lo aggiusta
        title1 = new File(_conf1.getXml()).getName() + ": " + _conf1.model + " " + _conf1.releaseSW;
        title2 = new File(_conf2.getXml()).getName() + ": " + _conf2.model + " " + _conf2.releaseSW;
       
        // Cells are read-only; the table is only a view over pv1/pv2, which refreshViewList
        // rebuilds from scratch.
        tableModel = new DefaultTableModel() {
			public boolean isCellEditable(int row, int column) {return false;};        	
        };
      
        tableModel.addColumn(LRes.getString("PARAMETER_NAME_LABEL"));
        tableModel.addColumn(title1);
        tableModel.addColumn(title2);
        
        // Replaces the placeholder table created in initComponents with one backed by the sorter,
        // so clicking a header sorts the view while tableModel keeps the insertion order.
        TableSorter sorter = new TableSorter(tableModel);
        jTable1 = new JTable(sorter);
        sorter.setTableHeader(jTable1.getTableHeader());
        
        // cambio i renderer x table cell 
        // x evidenziare row diverse
	    for ( int j = 0; j < jTable1.getColumnCount(); j++){
	        javax.swing.table.TableColumn col = jTable1.getColumnModel().getColumn(j);
	        col.setCellRenderer( new JCompareTableCellRenderer() );
	    }	    	
     
	    // Overrides the single-selection mode set in initComponents, because this table is a new
	    // instance.
	    jTable1.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);	    
	    jTable1.setRowSelectionAllowed(true);
	    jTable1.setColumnSelectionAllowed(true);
	    jTable1.getTableHeader().setReorderingAllowed(false);
	    
        jScrollPaneTable.setViewportView(jTable1);
        
        
        // The lists must be built before refreshViewList, which indexes pcList1 and pcList2 in
        // parallel.
        pcList = new ParameterCompareList(_conf1, _conf2);
        pcList.makeParameterCompareList();
        pcList1 = pcList.getPcList1();
        pcList2 = pcList.getPcList2();
        
        // lancio creazione 
        refreshViewList();

        // Fixed size applied after initComponents has already packed the dialog.
        setSize(800, 600);
        	
    }
    
    /**
     * Totals per outcome over all parameters, whatever the filter; refreshViewList resets them on
     * every call.
     */
    int countDiff = 0;
    int countUnique = 0;
    int countEqual = 0;
    
	/**
	 * Filtered subset of pcList1/pcList2, kept position-aligned; row j of the table model comes
	 * from pv1[j] and pv2[j].
	 */
	Vector pv1;
	Vector pv2;
	

    /**
     * Row of the last difference found, or the starting point of the current search.
     */
    int indexDiff = -1;
    /**
     * Selects exactly row i and scrolls so that the cell in its first value column is visible.
     */
    private void selectAndViewIndex( int i ) {
		Rectangle r = jTable1.getCellRect( i, 1 , true );
		jTable1.setRowSelectionInterval( i , i );
		jTable1.scrollRectToVisible( r );        
    }
    

    /**
     * Forward search with wrap-around for a row whose status is not 0. It starts just after the
     * selected row and runs to the end, then goes from 0 up to the start point. For example, with
     * 5 rows, row 3 selected and non-zero status only at row 1: the search starts at 4, finds
     * nothing, wraps, and selects row 1. If every row is equal, nothing changes.
     */
    private void searchNextDiff() { 

		// With no selection, getSelectedRow is -1, so the search starts at 0; the negative check
		// below only guards values under -1.
		indexDiff = jTable1.getSelectedRow() + 1;
		if (indexDiff < 0) {
			indexDiff = 0;
		}
		// Past the last row, the search restarts at the top.
		if ( indexDiff >= pv1.size())
			indexDiff = 0;
		
		// status 0 means equal
		for ( int i = indexDiff; i < pv1.size(); i++) {
			ParameterCompare pc = (ParameterCompare)jTable1.getValueAt(i, 0); 
			if ( pc.getStatus() != 0) {
				indexDiff = i;
				selectAndViewIndex( i );
				return;
			}			
		}

		// se arrivi qui, allora ricomincio dall'inizio (se c'e)
		// e fino al punto corrente
		for ( int i = 0; i < indexDiff ; i++ ) {
			// Wrap-around pass over the rows before the start point; the start row itself was
			// already checked by the first loop.
			ParameterCompare pc = ((ParameterCompare)jTable1.getValueAt(i, 0)); 
			if ( pc.getStatus() != 0) {
				indexDiff = i;
				selectAndViewIndex( i );
				return;
			}			
		}
		
    }

    /**
     * Backward mirror of searchNextDiff. It starts just above the selected row and goes down to 0,
     * then from the last row down to just above the start point. For example, with 5 rows, row 1
     * selected and a difference only at row 3: the search checks row 0, wraps, checks row 4, then
     * selects row 3. An empty pv1 gives -1 as the start, and neither loop runs.
     */
    private void searchPrevDiff() { 

		// With no selection or row 0 selected, the start is -2 or -1, and both cases move to the
		// last row.
		indexDiff = jTable1.getSelectedRow() - 1;
		if ( indexDiff < 0 ) {
			indexDiff = pv1.size() - 1;
		}
		if ( indexDiff >= pv1.size()) {
			indexDiff = pv1.size() - 1;
		}
		
		// status 0 means equal
		for ( int i = indexDiff; i >= 0; i--) {
			ParameterCompare pc = (ParameterCompare)jTable1.getValueAt(i, 0); 
			if ( pc.getStatus() != 0) {
				indexDiff = i;
				selectAndViewIndex( i );
				return;
			}			
		}

		// se arrivi qui, allora ricomincio dalla fine
		// e fino al punto corrente
		for ( int i = pv1.size()-1; i > indexDiff ; i-- ) {
			// Covers only the rows above the start point, so the start row is not checked twice.
			ParameterCompare pc = ((ParameterCompare)jTable1.getValueAt(i, 0)); 

			if ( pc.getStatus() != 0) {
				indexDiff = i;
				selectAndViewIndex( i );
				return;
			}			
		}

    }
      
    /**
     * Rebuilds the view. It reads the three toggles, compares every aligned pair, counts each
     * outcome and keeps only the pairs whose outcome is enabled, then refills the table and the
     * count labels. A status outside -1, 0 and 1 is neither counted nor shown.
     */
    private void refreshViewList() {
    	    	
    	// Counts are recomputed from the full lists on every call, so toggling a filter never
    	// changes the totals.
    	countDiff = 0; countUnique = 0; countEqual = 0;
    	
    	viewDiff = jtbDiff.isSelected();
    	viewUnique = jtbUnique.isSelected();
    	viewEqual = jtbEqual.isSelected();
    	
    	pv1 = new Vector();
		pv2 = new Vector();
  		// faccio un controllo con il contenuto di pcList1 e pcList2
    	// per costruire pv1 e pv2
    	// contengono i parametri effettivamente da visualizzare 
    	for (int i = 0; i < pcList1.size(); i++){
    		// Relies on pcList2 being at least as long as pcList1; ParameterCompareList builds
    		// them with equal length.
    		ParameterCompare pc1 = (ParameterCompare)pcList1.get(i); 
    		ParameterCompare pc2 = (ParameterCompare)pcList2.get(i);
    		boolean add = false;
    		// The comparison is redone on every refresh, and the status switch below reads pc1's
    		// status right after this call.
    		pc1.compareWith(pc2);
    		switch( pc1.getStatus() ) {
				case -1: // unique
					countUnique++;
					add = viewUnique;
					break;
				case 0: // equal
					countEqual++; 
					add = viewEqual;
					break;
				case 1: // different
					countDiff++; 
					add = viewDiff;
					break;
			}
			// Both sides are added together, so pv1 and pv2 stay aligned index by index.
			if ( add ) {
				pv1.add(pc1);
				pv2.add(pc2);
			}
		}
		
    	jlCountDiff.setText("" + countDiff);
    	jlCountEqual.setText("" + countEqual);
    	jlCountUnique.setText("" + countUnique);

    	// Uses the captured base captions; for example, "<>" with 12 differences becomes "<>
    	// (12)".
    	jtbDiff.setText(jtbDiffS + " (" + countDiff + ")");
    	jtbEqual.setText(jtbEqualS + " (" + countEqual + ")");
    	jtbUnique.setText(jtbUniqueS + " (" + countUnique + ")");
    	
	   	// tabella parametro-valore 
	   	// pulisco la tabella
	   	int c = tableModel.getRowCount();
	   	// Always removes row 0, once per original row, so the loop ends with an empty model.
	   	for (int j = 0; j < c; ){
	   		tableModel.removeRow(0);
	   		j++;
	   	}
	   	
		for ( int j = 0; j < pv1.size(); j++) {    		
			ParameterCompare pc1 = (ParameterCompare)pv1.get(j); 
			ParameterCompare pc2 = (ParameterCompare)pv2.get(j); 			
  		    Vector row = new Vector();
    		// The first column holds the ParameterCompare object itself, not a string, and it is
    		// drawn by the JCompareTableCellRenderer set on every column.
    		row.add(pc1); // nome (fisso)
    		row.add(pc1.getValue());
    		row.add(pc2.getValue());
    		tableModel.addRow(row);
    	}    	
		jScrollPaneTable.setViewportView(jTable1);
		// Puts the selection on the first row so that the next or previous search starts from the
		// top after each filter change.
		jTable1.changeSelection(0, 0, false, false);
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
	private void initComponents() {//GEN-BEGIN:initComponents
        // Generated form setup; the constructor later replaces the table, the button texts and the
        // count values set here.
        jlCountEqual = new javax.swing.JLabel();
        jlCountDiff = new javax.swing.JLabel();
        jlCountUnique = new javax.swing.JLabel();
        jtbDiff = new javax.swing.JToggleButton();
        jtbUnique = new javax.swing.JToggleButton();
        jtbEqual = new javax.swing.JToggleButton();
        jbPrevDiff = new javax.swing.JButton();
        jbNextDiff = new javax.swing.JButton();
        // ACT_SAVE_REPORT is an instance field initializer, so it already exists when the
        // constructor body calls initComponents, even though it is declared further down; the save
        // logic runs through this action.
        jButtonPrint = new javax.swing.JButton(ACT_SAVE_REPORT);
        jScrollPaneTable = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        cancelButton = new javax.swing.JButton();

        jlCountEqual.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder counts; refreshViewList overwrites them before the dialog is shown.
        jlCountEqual.setText("567");
        jlCountDiff.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jlCountDiff.setText("23");
        jlCountUnique.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jlCountUnique.setText("345");

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jtbDiff.setText("<>");
        jtbDiff.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jtbDiffActionPerformed(evt);
            }
        });

        jtbUnique.setText("!");
        jtbUnique.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jtbUniqueActionPerformed(evt);
            }
        });

        jtbEqual.setText("=");
        jtbEqual.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jtbEqualActionPerformed(evt);
            }
        });

        jbPrevDiff.setText("pd");
        jbPrevDiff.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbPrevDiffActionPerformed(evt);
            }
        });

        jbNextDiff.setText("nd");
        jbNextDiff.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbNextDiffActionPerformed(evt);
            }
        });

        jButtonPrint.setText("...");
        jButtonPrint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonPrintActionPerformed(evt);
            }
        });

        // Placeholder four-column model; the constructor swaps in a new JTable with the sorted
        // three-column model.
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTable1.setCellSelectionEnabled(true);
        jTable1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jTable1.getTableHeader().setReorderingAllowed(false);
        jScrollPaneTable.setViewportView(jTable1);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        // Row of toggles and buttons above a table that takes all extra space, with the Cancel
        // button aligned right below.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jtbDiff, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 76, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jtbUnique, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 73, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jtbEqual, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 70, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(26, 26, 26)
                        .add(jbPrevDiff)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jbNextDiff)
                        .add(51, 51, 51)
                        .add(jButtonPrint))
                    .add(jScrollPaneTable, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 803, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, cancelButton))
                .addContainerGap())
        );

        layout.linkSize(new java.awt.Component[] {jButtonPrint, jbNextDiff, jbPrevDiff}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        layout.linkSize(new java.awt.Component[] {jtbDiff, jtbEqual, jtbUnique}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(20, 20, 20)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jtbEqual)
                            .add(jtbUnique))
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jButtonPrint)
                            .add(jbPrevDiff)
                            .add(jbNextDiff)))
                    .add(jtbDiff))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPaneTable, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cancelButton)
                .add(22, 22, 22))
        );

        // The size is set explicitly in the constructor after this pack.
        pack();
    }//GEN-END:initComponents

    /**
     * Clicks on the save button are handled by ACT_SAVE_REPORT, passed to the button's
     * constructor; this listener runs alongside it.
     */
    private void jButtonPrintActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonPrintActionPerformed
    }
    
    private void jbPrevDiffActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbPrevDiffActionPerformed
        searchPrevDiff();
    }//GEN-LAST:event_jbPrevDiffActionPerformed

    /**
     * All three filter toggles share one path: a full rebuild from the current toggle states.
     */
    private void jtbEqualActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbEqualActionPerformed
        refreshViewList();
    }//GEN-LAST:event_jtbEqualActionPerformed

    private void jtbUniqueActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbUniqueActionPerformed
        refreshViewList();
    }//GEN-LAST:event_jtbUniqueActionPerformed

    private void jtbDiffActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jtbDiffActionPerformed
        refreshViewList();
    }//GEN-LAST:event_jtbDiffActionPerformed

    /**
     * Hides and releases the dialog; with a modal dialog, this returns control to the caller of
     * setVisible(true).
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        setVisible(false);
        dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void jbNextDiffActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbNextDiffActionPerformed
        searchNextDiff(); 
    }//GEN-LAST:event_jbNextDiffActionPerformed

    /**
     * Writes the rows currently shown (pv1/pv2, so filters apply) as tab-separated text. The first
     * line holds the header, then one line per parameter with its name and the two values. Nothing
     * is written if the file chooser returns null, and an IOException is shown to the user instead
     * of being thrown.
     */
    private LResAction ACT_SAVE_REPORT = new LResAction( "ACT_SAVE_REPORT" ) {
    	
		public void actionPerformed( ActionEvent e ) {
			File file = JUtil.getFileSave( "xls", null );
			if ( file != null ) {
		        try {
		        	StringBuilder sb = new StringBuilder(1024);
		        	sb.append( LRes.getString("PARAMETER_NAME_LABEL" ) );
			        sb.append("\t");
			        // The header uses the raw XML paths from the configurations, not the shorter
			        // title1/title2 column titles shown in the table.
			        sb.append(pcList.getXml1());
			        sb.append("\t");
			        sb.append(pcList.getXml2());
		        	// Rows follow pv1 order, the model insertion order, not any sort order chosen
		        	// in the table header.
		        	for ( int i=0; i<pv1.size(); i++ ) {
		        		ParameterCompare pc1 = (ParameterCompare)pv1.get(i);
		        		ParameterCompare pc2 = (ParameterCompare)pv2.get(i);
		        		sb.append("\n");
		        		sb.append(pc1.getName());
		        		sb.append("\t");
		        		sb.append(pc1.getValue());
		        		sb.append("\t");
		        		sb.append(pc2.getValue());
		        	}
		            FileUtil.writeEntireFile( file, sb.toString() );
		        } catch(IOException ex) {
		            JException.showException( ex );
		        }
			}
		}
    	
    };
    
    /**
     * Stand-alone launcher. On the event thread it sets the look and feel, loads two
     * configurations from fixed paths, and shows the comparison modally over an empty frame.
     */
    public static void main( final String args[] ) {
        
    	
        java.awt.EventQueue.invokeLater(new Runnable() {
    		
    		public void run() {
    	        
    	        try {
    	        	UIManager.setLookAndFeel( new Plastic3DLookAndFeel() );
    			} catch (UnsupportedLookAndFeelException ex) {
    				Log.error(CLASS_NAME, ex.getMessage());
    			}    	        
        		String xml1 = "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\config_DRAGON D131_1.0.0-03_b06.xml";
        		String xml2 = "C:\\Documents and Settings\\user\\Documenti\\Aladdin\\heron3.xml";
        		
        		try {
    				Configuration conf1 = ConfigurationFactory.elabConfig(xml1);
    				// elabConfig only creates the configuration object; this load fills in the
    				// parameter values that are then compared.
    				new ConfigurationRW(conf1).load(conf1.getXml());
       				Configuration conf2 = ConfigurationFactory.elabConfig(xml2);
       				new ConfigurationRW(conf2).load(conf2.getXml());

       				JFrame jf = new JFrame();
       		        jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
       				jf.setVisible(true);
    				
    				// Because the dialog is modal, setVisible blocks here until the dialog is
    				// closed.
    				JXMLCompare jxml = new JXMLCompare(jf, true, conf1, conf2);
    				jxml.pack();
    				jxml.setVisible(true);
    				
    			} catch (HeadlessException e) {
			    	Log.error(CLASS_NAME, e.getMessage());
				} catch (Exception e1) {
			    	Log.error(CLASS_NAME, e1.getMessage());
	       		}
        		// Reached after the dialog closes or after any logged failure, so the program ends
        		// in both cases.
        		System.exit(0);
            }
        });
    }
    
    
    
	// Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton jButtonPrint;
    private javax.swing.JButton jbNextDiff;
    private javax.swing.JButton jbPrevDiff;
    private javax.swing.JLabel jlCountDiff;
    private javax.swing.JLabel jlCountEqual;
    private javax.swing.JLabel jlCountUnique;
    private javax.swing.JScrollPane jScrollPaneTable;
    private javax.swing.JTable jTable1;
    private javax.swing.JToggleButton jtbDiff;
    private javax.swing.JToggleButton jtbEqual;
    private javax.swing.JToggleButton jtbUnique;
    // End of variables declaration//GEN-END:variables

}
