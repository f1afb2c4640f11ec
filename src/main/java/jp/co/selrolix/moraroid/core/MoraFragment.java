package jp.co.selrolix.moraroid.core;

import androidx.fragment.app.Fragment;

/*
 * 基底Fragment
 */
public class MoraFragment extends Fragment{
}
