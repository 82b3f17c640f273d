/*
 * Shows, as an Eclipse view, a two-level tree of behaviour differences read from
 * version/XMLOut/log.xmlDiff.txt in the project held by BertBuilder.currentProject. One provider
 * object both parses that file into parent rows and child rows and renders them as seven columns.
 * Each parent row is a changed class and method, split by return-value or state change. Each child
 * row is one test class and test method, with a count of matching diff blocks. Double-clicking a
 * child copies its blocks into their own text file and opens it in an editor, along with the
 * generated Randoop test source when there is one. The Reset action only raises BertPlugin.ignore.
 */
package org.evdatec.bertplugin.views;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.evdatec.bertplugin.BertPlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

/**
 * The viewer is built in createPartControl, and the actions are created there before they are
 * added to the action bars or fired by double-click.
 */
public class BertView extends ViewPart {
	private TreeViewer viewer;
	private TreeColumn tcDiffClass;
	private TreeColumn tcDiffMethod;
	private TreeColumn tcTCClass;
	private TreeColumn tcTCMethod;
	private TreeColumn tcDiffNumber;
	private TreeColumn tcOldValue;
	private TreeColumn tcNewValue;
	private Action reset;
	private Action action2;
	private Action doubleClickAction;
	
	public TreeViewer getViewer()
	{
		return viewer;
	}

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "org.evdatec.bertplugin.views.BertView";
	private String[] colName = new String[] { "Class",
			"Method (Change Type)", "Test Class","Test Case","# Diffs","Old Value", "New Value" };
	
	/**
	 * Parent row keyed by changed class, changed method and isreturn; its diffset children all
	 * share that key.
	 */
	class BehaviorDiff {
		public String diffClass;
		public String diffMethod;
		public boolean isreturn;
		public List<BehaviorDiffSet> diffset;
		/**
		 * Largest fieldsDiffNumber among the children, filled in by the summary pass after
		 * parsing.
		 */
		public int maxfieldsno;
		/**
		 * Shown only for state changes, as "multiple fields change" or the text before the first
		 * colon of the chosen child's first change line.
		 */
		public String changeDesc;
		public boolean equalsWith(String diffClass,String diffMethod, boolean isreturn){
			if(this.diffClass.equals(diffClass)&&this.diffMethod.equals(diffMethod)&&this.isreturn==isreturn)
				return true;
			else return false;
		}
	}
	/**
	 * Child row for one test class and test method under a parent; parent points back so getParent
	 * can walk up the tree.
	 */
	class BehaviorDiffSet {
		public String diffClass;
		public String diffMethod;
		public String tcClass;
		public String tcMethod;
		/**
		 * Number of header blocks in the diff file that map to this same class, method, test class
		 * and test method.
		 */
		public int diffNumber;
		/**
		 * Count of change lines in this set's own block, not counting added or removed lines.
		 */
		public int fieldsDiffNumber;
		public String firstchange;
		public BehaviorDiff parent;
		public Object oldval;
		public Object newval;
		/**
		 * Leaves out the return/state flag because sets are only compared inside one parent, which
		 * already matched on it.
		 */
		public boolean equalsWith(BehaviorDiffSet bds2){
			if((bds2.diffClass.equals(this.diffClass)&&bds2.diffMethod.equals(this.diffMethod))&&(bds2.tcClass.equals(this.tcClass)&&bds2.tcMethod.equals(this.tcMethod)))
				return true;
			else return false;
		}
	}

	/**
	 * Shared zero-length result for leaf rows, so hasChildren sees length 0 without a new array
	 * each time.
	 */
	private static final Object[] EMPTY= new Object[0];
	class ViewTreeContentProvider extends LabelProvider implements
			ITableLabelProvider, ITreeContentProvider {

		/**
		 * Gets the children of the given parent object: the diff sets of a
		 * BehaviorDiff, nothing for anything else.
		 */
		public Object[] getChildren(Object arg0) {
			if (arg0 instanceof BehaviorDiff){
				return ((BehaviorDiff)arg0).diffset.toArray();
			}
			else
				return EMPTY;
		}

		/**
		 * Gets the parent of the given object: the BehaviorDiff of a diff set,
		 * null for anything else.
		 */
		public Object getParent(Object arg0) {
			if(arg0 instanceof BehaviorDiffSet)
				return ((BehaviorDiffSet)arg0).parent;
			else
				return null;
		}

		/**
		 * Only BehaviorDiff rows can expand, since getChildren returns EMPTY for everything else.
		 */
		public boolean hasChildren(Object arg0) {
			if (getChildren(arg0).length > 0)
				return true;
			else{
				return false;
			}
		}

		/**
		 * Ignores the viewer input and re-reads the diff file on every call, so a viewer refresh
		 * rebuilds the whole tree. It returns an empty array when no project is set or the file is
		 * missing.
		 */
		public Object[] getElements(Object arg0) {
			List<BehaviorDiff> behaviorList = new ArrayList<BehaviorDiff>();
			IProject currentProj = BertBuilder.currentProject;
			if (currentProj == null)
				return behaviorList.toArray();
			IPath projPath = currentProj.getLocation();
			String filename = projPath.toString()+ "/version/XMLOut/log.xmlDiff.txt";

			File resultfile = new File(filename);
			if (!resultfile.exists())
				return behaviorList.toArray();
			try {
				BufferedReader br = new BufferedReader(new FileReader(filename));
				String strline = br.readLine();
				// An empty line ends the whole parse, not just the current block, because the
				// block loop below also stops on it.
				while (strline != null && strline.length()>0) {

					// A header's second space-separated token is the diffed file name that encodes
					// the changed method and the test case.
					if (strline.startsWith("File")) {
						String filediffName = strline;
						strline = br.readLine();
						// Added or removed lines right after a header are skipped. A block holding
						// only those lines, or no line before an empty one, is dropped, and the next
						// header is parsed on the next pass.
						while(strline != null&&(strline.contains("has been removed")||strline.contains("has been added")))
							strline = br.readLine();
						if (strline == null || strline.length() == 0 || strline.startsWith("File"))
							continue;
						BehaviorDiffSet bds = new BehaviorDiffSet();
						List<String> breakDownName = new ArrayList<String>();

						StringTokenizer st = new StringTokenizer(filediffName,
								" ");
						while (st.hasMoreTokens()) {
							breakDownName.add(st.nextToken());
						}

						// split the diffed file name into the changed method and the test case
						String oldDiffFile = breakDownName.get(1);
						boolean retVal=false;
						int seperateLocal=-1;
						// Example: "out-Foo.bar_retval_FooTest.test1.xml" gives outLocal 4;
						// "retval" starts at 12, so seperateLocal is 19 and seperateLocal2 is 11,
						// giving method part "Foo.bar" and test part "FooTest.test1.xml".
						int outLocal=oldDiffFile.indexOf("out-")+4;
						int seperateLocal2=-1;
						// The retval check comes first, so a name holding both markers counts as a
						// return-value change; the offsets skip the marker plus one character on
						// each side.
						if(oldDiffFile.contains("retval")){
							retVal=true;
							seperateLocal=oldDiffFile.indexOf("retval")+7;
							seperateLocal2=seperateLocal-8;
						}
						else if(oldDiffFile.contains("state")){
							seperateLocal=oldDiffFile.indexOf("state")+6;
							seperateLocal2=seperateLocal-7;
						}
						// A name with neither marker is skipped; the outer loop then reads past
						// its change lines, since they do not start with "File".
						if (seperateLocal<0)
							continue;
						String diffTestMethod = oldDiffFile.substring(seperateLocal);
						String diffBehaviorMethod = oldDiffFile.substring(outLocal,seperateLocal2);
						int dotindex= diffBehaviorMethod.indexOf(".");
						// Splits at the first dot, so with "Foo.bar" diffClass is "Foo" and
						// diffMethod is "bar", and any dot in a class name moves the split.
						bds.diffClass=diffBehaviorMethod.substring(0,dotindex);
						bds.diffMethod=diffBehaviorMethod.substring(dotindex+1);
						dotindex= diffTestMethod.indexOf(".");
						bds.tcClass=diffTestMethod.substring(0,dotindex);
						bds.tcMethod=diffTestMethod.substring(dotindex+1);
						// Drops a trailing extension, turning "test1.xml" into "test1".
						if(bds.tcMethod.lastIndexOf(".")>=0)
							bds.tcMethod=bds.tcMethod.substring(0,bds.tcMethod.lastIndexOf("."));
						// Finds a parent with the same class, method and flag, then a child with
						// the same test case. A repeat only bumps the kept child's diffNumber; the
						// new bds is not stored, so the lines counted below into it do not reach
						// the tree.
						boolean found = false;
						for (int i = 0; i < behaviorList.size(); i++) {
							BehaviorDiff bd = behaviorList.get(i);
							if(bd.equalsWith(bds.diffClass,bds.diffMethod,retVal)){
								found=true;
								boolean foundset=false;
								for(int j=0;j<bd.diffset.size();j++){
									BehaviorDiffSet bdslocal=bd.diffset.get(j);
									if(bdslocal.equalsWith(bds)){
										foundset=true;
										bdslocal.diffNumber++;
										break;
									}
								}
								if(!foundset){
									bds.diffNumber=1;
									bds.parent=bd;
									bd.diffset.add(bds);
								}
								break;
							}
						}
						// First block for this key: a new parent with this set as its only child,
						// diffNumber starting at 1.
						if (!found) {
							bds.diffNumber=1;
							BehaviorDiff newbd=new BehaviorDiff();
							newbd.diffClass=bds.diffClass;
							newbd.diffMethod=bds.diffMethod;
							newbd.isreturn=retVal;
							newbd.diffset=new ArrayList<BehaviorDiffSet>();
							newbd.diffset.add(bds);
							bds.parent=newbd;
							behaviorList.add(newbd);
						}
						// Reads change lines until a blank line, the next header or end of file;
						// added and removed lines are skipped and not counted.
						bds.fieldsDiffNumber=0;
						while (strline != null && strline.length()>0 && !strline.startsWith("File")) {
							if(strline.contains("has been removed")||strline.contains("has been added")){
								strline = br.readLine();
								continue;
							}
							bds.fieldsDiffNumber++;
							// Only the first counted line supplies firstchange and the old and new
							// values shown in the last two columns.
							if (bds.fieldsDiffNumber == 1) {
								bds.firstchange = strline;
								String changedesc=strline;
								// Example: "count: - 3, - 4" has the first '-' at 7, the comma at
								// 10 and the next '-' at 12, giving oldValue "3" and newValue "4";
								// with no comma past index 0 both stay empty.
								int oldVersion= changedesc.indexOf('-');
								int comma=changedesc.indexOf(',');
								int newVersion=changedesc.indexOf('-',comma);
								String oldValue="", newValue="";
								bds.oldval="";
								bds.newval="";
								if(comma>0){
									oldValue=changedesc.substring(oldVersion+2,comma);
									newValue=changedesc.substring(newVersion+2);
								}
								bds.oldval=oldValue;
								bds.newval=newValue;
							}
							strline = br.readLine();
						}

					}
					else
						strline = br.readLine();
				}
				br.close();
				// Summary pass: finds each parent's largest field count and the first child
				// holding it, then derives changeDesc from that child.
				for(int i=0;i<behaviorList.size();i++){
					BehaviorDiff bdset=behaviorList.get(i);
					bdset.maxfieldsno=0;
					int maxj=0;
					for(int j=0;j<bdset.diffset.size();j++){
						BehaviorDiffSet child=bdset.diffset.get(j);
						if(child.fieldsDiffNumber>bdset.maxfieldsno){
							maxj=j;
							bdset.maxfieldsno=child.fieldsDiffNumber;
						}
					}
					// With at most one field changed per child, the description is the text before
					// the first colon of that child's first change line, trimmed.
					if(bdset.maxfieldsno>1)
						bdset.changeDesc="multiple fields change";
					else{
						String changeText=bdset.diffset.get(maxj).firstchange;
						if(changeText.contains(":"))
							bdset.changeDesc=changeText.substring(0, changeText.indexOf(":")).trim();
						else{
							if(changeText.contains(" has been added")){
								bdset.changeDesc=changeText.substring(0, changeText.indexOf(" has been added")).trim();
								for (int k=0;k<BertBuilder.addedFieldList.size();k++)
									if(bdset.changeDesc.equals(BertBuilder.addedFieldList.get(k))){
										behaviorList.remove(i);
										i--;
										break;
									}
							}
							else if(changeText.contains(" has been removed")){
								bdset.changeDesc=changeText.substring(0, changeText.indexOf(" has been removed")).trim();
								for (int k=0;k<BertBuilder.removedFieldList.size();k++)
									if(bdset.changeDesc.equals(BertBuilder.removedFieldList.get(k))){
										behaviorList.remove(i);
										i--;
										break;
									}
							}
						}
					}
				}
			} catch (IOException e) {
				// An IOException is printed and whatever parents were parsed so far are returned,
				// without the summary pass if reading failed first.
				e.printStackTrace();
			}
			return behaviorList.toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer arg0, Object arg1, Object arg2) {

		}

		/**
		 * Child rows get the shared element icon in the first column; parent rows get none.
		 */
		public Image getColumnImage(Object obj, int index) {
			if (index == 0 && obj instanceof BehaviorDiffSet) { // first column
				return getImage(obj);
			}
			return null;
		}

		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(
					ISharedImages.IMG_OBJ_ELEMENT);
		}
		


		/**
		 * Column indexes follow the order in which createPartControl creates the columns, not
		 * colName. LabelProvider.getText turns each value into text with toString, and ints are
		 * boxed first.
		 */
		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
			case 0:
				if (element instanceof BehaviorDiffSet) {
					return getText(((BehaviorDiffSet) element).diffClass);
				} else if (element instanceof BehaviorDiff) {
					return getText(((BehaviorDiff) element).diffClass);
				}
				break;
			case 1:
				if (element instanceof BehaviorDiffSet) {
					return getText(((BehaviorDiffSet) element).diffMethod);
				} else if (element instanceof BehaviorDiff) {
					// Return-value parents always show "return value change"; only state parents
					// show the stored changeDesc.
					String changeDesc=((BehaviorDiff) element).changeDesc;
					if(((BehaviorDiff) element).isreturn)
						changeDesc="return value change";
					else
						changeDesc="state value change: " + changeDesc;
					return getText(((BehaviorDiff) element).diffMethod+" ("+changeDesc+")");
				}
				break;
			case 2:
				if (element instanceof BehaviorDiffSet) {
					return getText(((BehaviorDiffSet) element).diffNumber);
				} else if (element instanceof BehaviorDiff) {
					// A parent's # Diffs is the sum of its children's diffNumber, so two children
					// with 2 and 3 show 5.
					int TotalNumber=0;
					for(int i=0;i<((BehaviorDiff) element).diffset.size();i++){
						TotalNumber+=((BehaviorDiff) element).diffset.get(i).diffNumber;
					}
					return getText(TotalNumber);
					
				}
				break;
			case 3:
				if (element instanceof BehaviorDiffSet) {
					return getText(((BehaviorDiffSet) element).tcClass);
				} else if (element instanceof BehaviorDiff) {
					return getText("");
				}
				break;
			case 4:
				if (element instanceof BehaviorDiffSet) {
					return getText(((BehaviorDiffSet) element).tcMethod);
				} else if (element instanceof BehaviorDiff) {
					return getText("");
				}
				break;
			case 5:
				if (element instanceof BehaviorDiffSet) {
					return getText(((BehaviorDiffSet) element).oldval);
				} else if (element instanceof BehaviorDiff) {
					return getText("");
				}
				break;
			case 6:
				if (element instanceof BehaviorDiffSet) {
					return getText(((BehaviorDiffSet) element).newval);
				} else if (element instanceof BehaviorDiff) {
				}
				break;
			}
			return null;
		}
	}

	/**
	 * Adds nothing to ViewerSorter, so rows keep its default ordering.
	 */
	class NameSorter extends ViewerSorter {
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		// SWT.MULTI allows several selected rows, but the double-click action uses only the first.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		
		final Tree tree = viewer.getTree();

		tcDiffClass = new TreeColumn(tree, SWT.LEFT);
		tcDiffClass.setText(colName[0]);
		tcDiffClass.setWidth(150);
		
		tcDiffMethod = new TreeColumn(tree, SWT.LEFT);
		tcDiffMethod.setText(colName[1]);
		tcDiffMethod.setWidth(300);
		
		// Created third, so index 2 in getColumnText fills # Diffs although it is colName[4].
		tcDiffNumber = new TreeColumn(tree, SWT.LEFT);
		tcDiffNumber.setText(colName[4]);
		tcDiffNumber.setWidth(50);
		
		tcTCClass = new TreeColumn(tree, SWT.LEFT);
		tcTCClass.setText(colName[2]);
		tcTCClass.setWidth(100);
		
		tcTCMethod = new TreeColumn(tree, SWT.LEFT);
		tcTCMethod.setText(colName[3]);
		tcTCMethod.setWidth(100);
		
		tcOldValue = new TreeColumn(tree, SWT.LEFT);
		tcOldValue.setText(colName[5]);
		tcOldValue.setWidth(100);
		
		tcNewValue = new TreeColumn(tree, SWT.LEFT);
		tcNewValue.setText(colName[6]);
		tcNewValue.setWidth(100);
		
		// One object serves as both content and label provider, since ViewTreeContentProvider
		// implements both roles.
		ViewTreeContentProvider treeprovider= new ViewTreeContentProvider();
		viewer.setContentProvider(treeprovider);
		viewer.setLabelProvider(treeprovider);
		viewer.setSorter(new NameSorter());
		// The input only triggers getElements, which ignores it and reads the current project's
		// diff file.
		viewer.setInput(getViewSite());
		
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		
		
		// Actions must exist before the action bars are filled, because contributeToActionBars
		// adds reset to the menu and toolbar.
		makeActions();
		hookDoubleClickAction();
		contributeToActionBars();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				BertView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(reset);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(reset);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(reset);
	}

	private void makeActions() {
		reset = new Action() {
			public void run() {
				// Only sets the shared flag and prints; this view is not refreshed here.
				BertPlugin.ignore=true;
				System.out.println("Version reset");
			}
		};
		reset.setText("Reset");
		reset.setToolTipText("Reset versions");
		reset.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_ETOOL_DELETE));
		
		doubleClickAction = new Action() {
			public void run() {
				ISelection selection = viewer.getSelection();
				Object obj = ((IStructuredSelection) selection)
						.getFirstElement();
				// Parent rows and empty selections do nothing; only a test-case row has the four
				// names needed below.
				if(!(obj instanceof BehaviorDiffSet)) return;
				BehaviorDiffSet bds=(BehaviorDiffSet) obj;
				BertStartup.log.writeLog("Double-click on"+bds.diffClass );
				IProject currentProj = BertBuilder.currentProject;
				if (currentProj == null) {
					return;
				}
				
				IPath projPath = currentProj.getLocation();
				String filename = projPath.toString()+ "/version/XMLOut/log.xmlDiff.txt";
				// One output file per child row, named from its class, method, test class and test
				// method, under the same XMLOut folder.
				String outputappend="/version/XMLOut/XML_xmlCompare_"+bds.diffClass+"_"+bds.diffMethod+"_"+bds.tcClass+"_"+bds.tcMethod+".txt";
				String outputFileName = projPath.toString()+ outputappend;

				File resultfile = new File(filename);
				if (!resultfile.exists())
					return;
				try {
					BufferedReader br = new BufferedReader(new FileReader(filename));
					// Opened with append false, so each double-click overwrites the previous
					// extract.
					FileWriter fw = new FileWriter(outputFileName,false);
					String strline = br.readLine();
					
					while (strline != null && strline.length()>0) {

						if (strline.startsWith("File")) {
							String oldfilename = strline;
							strline = br.readLine();
							// A header directly followed by another header or end of file has no
							// block to copy.
							if (strline == null || strline.startsWith("File"))
								continue;
							// Matching uses substring checks, so a header for method "barBaz" also
							// matches a row whose method is "bar".
							if(oldfilename.contains(bds.diffClass+"."+bds.diffMethod) && oldfilename.contains(bds.tcClass+"."+bds.tcMethod)){
								fw.write(oldfilename+"\n");
								// Copies the header and every line up to the next blank line or
								// header, added and removed lines included.
								while (strline != null && strline.length()>0 && !strline.startsWith("File")){
									fw.write(strline+"\n");
									strline=br.readLine();
								}
							}
							else
								strline = br.readLine();
						}
						else
							strline = br.readLine();
					}
					br.close();
					fw.close();
					BertStartup.log.writeLog("open test case output file at "+outputappend);
					// The relative output path is joined to the project location so openEditor can
					// map it to a workspace file.
					IPath filePath = projPath.append(outputappend);

					openEditor(filePath);
					
					// Test classes whose names start with "Randoop" also get their source opened
					// from version/randoop.
					if(bds.tcClass.startsWith("Randoop")){
						String randoopPath="/version/randoop/"+bds.tcClass+".java";
						IPath randoopIPath = projPath.append(randoopPath);
						
						BertStartup.log.writeLog("open randoop java file at "+randoopPath);
						openEditor(randoopIPath);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	private void openEditor(IPath filePath){
		// Maps the filesystem path to workspace files; a path outside the workspace yields none
		// and nothing opens.
		IFile[] file = ResourcesPlugin.getWorkspace().getRoot()
				.findFilesForLocation(filePath);
		if (file != null && file.length > 0) {
			try {
				// Refreshing first makes the workspace see a file just written through java.io
				// before the editor opens it.
				file[0].refreshLocal(IResource.DEPTH_ZERO, null);
				IDE
						.openEditor(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getActivePage(),
								file[0]);
				BertStartup.log.writeLog("open editor for"+file[0].getName());
			} catch (PartInitException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}

	private void showMessage(String message) {
		MessageDialog.openInformation(viewer.getControl().getShell(),
				"Notification", message);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
